/*
 * Parses a computed route's distance, duration and polyline from a JSON object.
 */
package com.alvalia.drive.data

import org.json.JSONObject

/** Résultat d’un calcul de route. */
data class RouteInfo(
    val distanceM: Int,
    val durationS: Int,
    val points: List<Pair<Double, Double>>, // lat, lng
) {
    companion object {
        fun fromJson(o: JSONObject): RouteInfo {
            val arr = o.optJSONArray("coordinates")
            val pts = ArrayList<Pair<Double, Double>>(arr?.length() ?: 0)
            if (arr != null) for (i in 0 until arr.length()) {
                val c = arr.optJSONArray(i) ?: continue
                // Each coordinate arrives as [lng, lat] and is swapped to (lat, lng), so [2.35,
                // 48.85] becomes 48.85 to 2.35. Non-array entries and entries shorter than two are
                // skipped.
                if (c.length() >= 2) pts.add(c.optDouble(1) to c.optDouble(0)) // [lng,lat]
            }
            // A missing distance_m or duration_s gives 0.
            return RouteInfo(o.optInt("distance_m"), o.optInt("duration_s"), pts)
        }
    }
}
