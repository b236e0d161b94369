/*
 * Holds a driver's profile and builds one from a JSON object whose keys are in snake_case.
 */
package com.alvalia.drive.data

import org.json.JSONObject

data class DriverProfile(
    val id: Int,
    val name: String,
    val fullName: String,
    val court: String,
    val phone: String,
    val photo: String?,
    val vehicleType: String,
    val vehicle: String,
    val motoNo: String? = null,
    val hasEngin: Boolean = true
) {
    companion object {
        /**
         * Missing keys do not throw: id becomes 0, plain text fields become empty strings,
         * vehicleType falls back to "AUTRE" and hasEngin to true, while photo and motoNo are read
         * through str.
         */
        fun fromJson(o: JSONObject): DriverProfile = DriverProfile(
            id = o.optInt("id"),
            name = o.optString("name"),
            fullName = o.optString("full_name"),
            court = o.optString("court"),
            phone = o.optString("phone"),
            photo = o.str("photo"),
            vehicleType = o.optString("vehicle_type", "AUTRE"),
            vehicle = o.optString("vehicle"),
            motoNo = o.str("moto_no"),
            hasEngin = o.optBoolean("has_engin", true)
        )
    }
}
