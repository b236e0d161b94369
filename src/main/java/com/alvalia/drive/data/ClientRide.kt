/*
 * Holds the client-side state of one ride, built from a server JSON object by fromJson. Prices,
 * distances, timers and the driver's counter-offer are nullable fields. isActive and
 * counterWaiting are derived from status and the counter fields rather than stored.
 */
package com.alvalia.drive.data

import org.json.JSONObject

/** État de la course CLIENT. */
data class ClientRide(
    val rideId: Long,
    val status: String,                 // pending | accepted | started
    val serviceLabel: String,
    val ttlS: Int?,
    val driverDistanceKm: Double?,
    val driver: RideDriver,
    val destLabel: String? = null,
    val destLat: Double? = null,
    val destLng: Double? = null,
    val dispatch: Boolean = false,
    val fareXaf: Int? = null,
    val tripM: Int? = null,
    val offerXaf: Int? = null,
    val offerMaxXaf: Int? = null,
    val pickupFeeXaf: Int = 0,
    val pickupM: Int? = null,
    val totalXaf: Int? = null,
    // ── Contre-offre chauffeur ──
    val counterXaf: Int? = null,
    val counterState: String? = null,   // "waiting" = contre-offre en attente de réponse
    val counterTtlS: Int? = null,
    val counterTotalXaf: Int? = null,
    val alert: Boolean = false,
    val policePhone: String = "117",
    val sicosPhone: String? = null,
) {
    /**
     * Any status outside these three, including the empty string fromJson yields when "status" is
     * missing, makes the ride inactive.
     */
    val isActive get() = status == "pending" || status == "accepted" || status == "started"
    /**
     * All three conditions must hold. For example, status "accepted" with counterState "waiting"
     * gives false, so a counter-offer only counts while the ride is pending.
     */
    val counterWaiting get() = status == "pending" && counterState == "waiting" && counterXaf != null

    /**
     * getJSONObject throws JSONException when "driver" is missing, so parsing fails. optLong gives
     * rideId 0 when "ride_id" is missing. policePhone falls back to "117" both when "sos" is
     * absent and when str yields null for "police".
     */
    companion object {
        /** `driver` toujours un objet ; numériques via intOrNull()/dbl().
         *  `sos` absent → policePhone "117", sicosPhone null. */
        fun fromJson(o: JSONObject) = ClientRide(
            rideId = o.optLong("ride_id"), status = o.optString("status"), serviceLabel = o.optString("service_label", "Course"),
            ttlS = o.intOrNull("ttl_s"), driverDistanceKm = o.dbl("driver_distance_km"),
            driver = RideDriver.fromJson(o.getJSONObject("driver")),
            destLabel = o.str("dest_label"), destLat = o.dbl("dest_lat"), destLng = o.dbl("dest_lng"),
            dispatch = o.optBoolean("dispatch", false),
            fareXaf = o.intOrNull("fare_xaf"), tripM = o.intOrNull("trip_m"),
            offerXaf = o.intOrNull("offer_xaf"), offerMaxXaf = o.intOrNull("offer_max_xaf"),
            pickupFeeXaf = o.optInt("pickup_fee_xaf", 0), pickupM = o.intOrNull("pickup_m"),
            totalXaf = o.intOrNull("total_xaf"),
            counterXaf = o.intOrNull("counter_xaf"), counterState = o.str("counter_state"),
            counterTtlS = o.intOrNull("counter_ttl_s"), counterTotalXaf = o.intOrNull("counter_total_xaf"),
            alert = o.optBoolean("alert", false),
            policePhone = o.optJSONObject("sos")?.let { it.str("police") } ?: "117",
            sicosPhone = o.optJSONObject("sos")?.let { it.str("sicos") },
        )
    }
}
