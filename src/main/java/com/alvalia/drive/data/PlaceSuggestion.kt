/*
 * Parses an array of address suggestions, keeping only entries that have a name and coordinates.
 */
package com.alvalia.drive.data

import org.json.JSONArray
import org.json.JSONObject

/** Une suggestion d'adresse : nom, détail, position et distance éventuelle. */
data class PlaceSuggestion(val name: String, val detail: String?, val lat: Double, val lng: Double, val distanceM: Int?) {
    companion object {
        fun listFrom(arr: JSONArray?): List<PlaceSuggestion> {
            if (arr == null) return emptyList()
            val out = ArrayList<PlaceSuggestion>(arr.length())
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // If the str or dbl helper gives null for name, lat or lng, return@let drops this
                // entry; detail and distance_m may stay null.
                val name = it.str("name") ?: return@let
                val lat = it.dbl("lat") ?: return@let
                val lng = it.dbl("lng") ?: return@let
                out.add(PlaceSuggestion(name, it.str("detail"), lat, lng, it.intOrNull("distance_m")))
            }
            return out
        }
    }
}
