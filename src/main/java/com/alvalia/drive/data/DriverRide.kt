/*
 * Represents one ride request shown to the driver, built from a server JSON object by fromJson or
 * from a JSON array by listFrom. Besides the parsed fields, two computed properties derive
 * counter-offer state. One tells whether a counter-offer is awaiting a reply on a pending ride.
 * The other gives the allowed counter amounts, with the server bounds rounded inward to multiples
 * of COUNTER_STEP.
 */
package com.alvalia.drive.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Une demande de course exposée au chauffeur.
 */
data class DriverRide(
    val rideId: Long,
    val status: String,
    val serviceLabel: String,
    val clientName: String?,
    val clientPhone: String?,
    val pickupLat: Double,
    val pickupLng: Double,
    val pickupLabel: String?,
    val destLabel: String?,
    val note: String?,
    val ttlS: Int?,
    val distanceKm: Double?,
    // Cotation (montants en XAF).
    val destLat: Double? = null,
    val destLng: Double? = null,
    val fareXaf: Int? = null,
    val tripM: Int? = null,         // distance course (m)
    val dispatch: Boolean = false,
    val offerXaf: Int? = null,
    val pickupFeeXaf: Int = 0,
    val pickupM: Int? = null,       // distance jusqu'à la prise en charge (m)
    val totalXaf: Int? = null,
    // Contre-offre sur cette demande (vue chauffeur).
    val counterXaf: Int? = null,
    val counterState: String? = null,   // "waiting" = en attente de réponse
    val canCounter: Boolean = false,    // vous pouvez en émettre une
    val counterMinXaf: Int? = null,     // borne basse de la contre-offre
    val counterMaxXaf: Int? = null,     // borne haute de la contre-offre
) {
    /**
     * True only when both conditions hold, so a "waiting" counterState on a ride that is no longer
     * "pending" does not count as waiting.
     */
    val counterWaiting: Boolean
        get() = status == "pending" && counterState == "waiting"
    /** Paliers de votre contre-offre : multiples de ₣100 entre les bornes min et max. */
    val counterRange: IntRange?
        get() {
            val lo = counterMinXaf ?: return null
            val hi = counterMaxXaf ?: return null
            // Rounds lo up and hi down to the step so both ends stay inside the bounds, e.g. lo
            // 1250 and hi 1980 give start 1300 and end 1900.
            val start = ((lo + COUNTER_STEP - 1) / COUNTER_STEP) * COUNTER_STEP
            val end = (hi / COUNTER_STEP) * COUNTER_STEP
            // Null when countering is not allowed or no multiple of the step fits between the
            // bounds, e.g. 1210..1290 gives start 1300 and end 1200.
            return if (canCounter && start <= end) start..end else null
        }

    companion object {
        const val COUNTER_STEP = 100

        /**
         * Missing pickup coordinates become NaN through optDouble, serviceLabel falls back to
         * "Course", pickupFeeXaf to 0, and dispatch and canCounter to false.
         */
        fun fromJson(o: JSONObject) = DriverRide(
            rideId = o.optLong("ride_id"),
            status = o.optString("status"),
            serviceLabel = o.optString("service_label", "Course"),
            clientName = o.str("client_name"),
            clientPhone = o.str("client_phone"),
            pickupLat = o.optDouble("pickup_lat"),
            pickupLng = o.optDouble("pickup_lng"),
            pickupLabel = o.str("pickup_label"),
            destLabel = o.str("dest_label"),
            note = o.str("note"),
            ttlS = o.intOrNull("ttl_s"),
            distanceKm = o.dbl("distance_km"),
            destLat = o.dbl("dest_lat"),
            destLng = o.dbl("dest_lng"),
            fareXaf = o.intOrNull("fare_xaf"),
            tripM = o.intOrNull("trip_m"),
            dispatch = o.optBoolean("dispatch", false),
            offerXaf = o.intOrNull("offer_xaf"),
            pickupFeeXaf = o.optInt("pickup_fee_xaf", 0),
            pickupM = o.intOrNull("pickup_m"),
            totalXaf = o.intOrNull("total_xaf"),
            counterXaf = o.intOrNull("counter_xaf"),
            counterState = o.str("counter_state"),
            canCounter = o.optBoolean("can_counter", false),
            counterMinXaf = o.intOrNull("counter_min_xaf"),
            counterMaxXaf = o.intOrNull("counter_max_xaf"),
        )

        /**
         * A null array yields an empty list.
         */
        fun listFrom(arr: JSONArray?): List<DriverRide> {
            if (arr == null) return emptyList()
            val out = ArrayList<DriverRide>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, so the result can be shorter than
                // the array while keeping its order.
                val o = arr.optJSONObject(i) ?: continue
                out.add(fromJson(o))
            }
            return out
        }
    }
}
