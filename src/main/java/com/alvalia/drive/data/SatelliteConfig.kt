package com.alvalia.drive.data

import org.json.JSONObject

/**
 * Config de tuiles satellite dynamique.
 *  - [url] : gabarit `https://…/{z}/{x}/{y}` ;
 *  - [tileSize] : taille des tuiles (256 par défaut) ;
 *  - [attribution].
 */
data class SatelliteConfig(
    val url: String,
    val tileSize: Int,
    val attribution: String,
) {
    /**
     * Writes the same keys fromJson reads, so a stored config can be read back.
     */
    fun toJson(): String = JSONObject()
        .put("url", url).put("tile_size", tileSize).put("attribution", attribution).toString()

    companion object {
        /** Nul si le payload n’expose pas une URL https contenant `{z}`. */
        fun fromJson(o: JSONObject?): SatelliteConfig? {
            val url = o?.str("url") ?: return null
            // Only https templates containing {z} are accepted. Any other url, a missing url or a
            // null payload yields null.
            if (!url.startsWith("https://") || !url.contains("{z}")) return null
            return SatelliteConfig(
                url = url,
                tileSize = o.optInt("tile_size", 256),
                attribution = o.optString("attribution"),
            )
        }
    }
}
