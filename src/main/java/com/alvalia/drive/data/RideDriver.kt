/*
 * Holds the driver assigned to a ride and builds it from a server JSON object, mapping snake_case
 * keys such as vehicle_type and moto_no onto the fields.
 */
package com.alvalia.drive.data

import org.json.JSONObject

/** Conducteur affecté à une course. */
data class RideDriver(
    val id: Int,
    val name: String,
    val court: String,
    val photo: String?,
    val vehicleType: String,
    val vehicle: String,
    val phone: String?,
    val lat: Double?,
    val lng: Double?,
    // Immatriculation / n° moto.
    val plate: String? = null,
    val motoNo: String? = null,
) {
    companion object {
        /**
         * A missing id reads as 0, and a missing name, court or vehicle reads as an empty string,
         * through optInt and optString. vehicle_type falls back to "AUTRE". Nullable fields go
         * through the str and dbl helpers.
         */
        fun fromJson(o: JSONObject) = RideDriver(
            id = o.optInt("id"),
            name = o.optString("name"),
            court = o.optString("court"),
            photo = o.str("photo"),
            vehicleType = o.optString("vehicle_type", "AUTRE"),
            vehicle = o.optString("vehicle"),
            phone = o.str("phone"),
            lat = o.dbl("lat"),
            lng = o.dbl("lng"),
            plate = o.str("plate"),
            motoNo = o.str("moto_no"),
        )
    }
}
