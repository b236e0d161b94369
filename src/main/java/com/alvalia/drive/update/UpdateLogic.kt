package com.alvalia.drive.update

import java.util.Locale

import org.json.JSONObject

/** Logique pure de la mise à jour in-app, sans aucune I/O. */
object UpdateLogic {

    /** Valide et façonne le manifeste (version_code, version_name,
     *  required, size, url, sha256, notes). null = manifeste inexploitable. */
    fun parse(o: JSONObject?): AppUpdate? {
        if (o == null) return null
        // A missing version_code defaults to 0, which the check below rejects.
        val code = o.optLong("version_code", 0L)
        val url = o.optString("url", "")
        // Refus strict de tout ce qui n'est pas https
        if (code <= 0 || !url.startsWith("https://")) return null
        // Lowercasing first lets uppercase hashes pass the hex check. A malformed hash becomes
        // null rather than rejecting the manifest.
        val sha = o.optString("sha256", "").lowercase()
        return AppUpdate(
            versionCode = code,
            versionName = o.optString("version_name", "").ifBlank { code.toString() },
            required = o.optBoolean("required", false),
            size = o.optLong("size", 0L),
            notes = o.optString("notes", "").trim(),
            url = url,
            sha256 = sha.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } },
        )
    }

    /** Taille lisible pour l'écran. */
    fun sizeText(bytes: Long): String = when {
        bytes >= 1_048_576 -> String.format(Locale.FRANCE, "%.1f Mo", bytes / 1_048_576.0)
        // Integer division truncates, so 1_535 bytes shows "1 Ko".
        bytes >= 1_024 -> String.format(Locale.FRANCE, "%d Ko", bytes / 1_024)
        else -> "$bytes o"
    }

    /**
     * Multiplying before dividing keeps integer precision, so done 5 of total 12 gives 41. The
     * clamp bounds a done that exceeds total, and total zero yields 0.
     */
    fun percent(done: Long, total: Long): Int =
        if (total > 0) (100 * done / total).toInt().coerceIn(0, 100) else 0

    /** Ligne de progression pour l'écran : « 42 % · 5,1 Mo sur 12,0 Mo ». */
    fun progressText(done: Long, total: Long): String =
        if (total <= 0) sizeText(done)
        else "${percent(done, total)} % · ${sizeText(done)} sur ${sizeText(total)}"
}
