/*
 * Parses a ride's fare details from a JSON object, giving null when the object or its fare amount
 * is missing.
 */
package com.alvalia.drive.data

import org.json.JSONObject

/** Détail du tarif d'une course. [fromJson] renvoie null si "fare_xaf" est absent. */
data class FareQuote(
    val fareXaf: Int,
    val distanceM: Int,
    val night: Boolean,
    val estimated: Boolean,
) {
    companion object {
        fun fromJson(o: JSONObject?): FareQuote? {
            if (o == null || o.isNull("fare_xaf")) return null
            // Only fare_xaf is required: a missing distance_m becomes 0, and missing night or
            // estimated flags become false, through the opt getters.
            return FareQuote(
                fareXaf = o.optInt("fare_xaf"),
                distanceM = o.optInt("distance_m"),
                night = o.optBoolean("night"),
                estimated = o.optBoolean("estimated"),
            )
        }
    }
}
