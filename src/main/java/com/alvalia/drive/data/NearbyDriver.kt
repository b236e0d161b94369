/*
 * Turns JSON into nearby-driver records: listFrom feeds each object entry of an array to fromJson,
 * which reads most fields through opt lookups with defaults, so absent keys give defaults instead
 * of exceptions.
 */
package com.alvalia.drive.data

import org.json.JSONArray
import org.json.JSONObject

/** Un chauffeur à proximité : position + dispo + engin (photo/plaque). */
data class NearbyDriver(
    val id: Int,
    val name: String,
    val court: String,
    val vehicleType: String,
    val vehicle: String,
    val photo: String?,
    val lat: Double,
    val lng: Double,
    val distanceM: Int,
    val busy: Boolean,
    val motoNo: String? = null,
    val heading: Int? = null,
    val hasEngin: Boolean = true,
    val pickupFeeXaf: Int = 0,
) {
    /** Commandable seulement si engin déclaré et pas occupé. */
    val orderable: Boolean get() = hasEngin && !busy

    companion object {
        /**
         * heading stays null unless the key exists with a non-null value, so a missing heading is
         * not read as 0; has_engin defaults to true and vehicle_type to AUTRE.
         */
        fun fromJson(o: JSONObject) = NearbyDriver(
            id = o.optInt("id"), name = o.optString("name"), court = o.optString("court"),
            vehicleType = o.optString("vehicle_type", "AUTRE"), vehicle = o.optString("vehicle"),
            photo = o.str("photo"), lat = o.optDouble("lat"), lng = o.optDouble("lng"),
            distanceM = o.optInt("distance_m"), busy = o.optBoolean("busy", false),
            motoNo = o.str("moto_no"),
            heading = if (o.has("heading") && !o.isNull("heading")) o.optInt("heading") else null,
            hasEngin = o.optBoolean("has_engin", true),
            pickupFeeXaf = o.optInt("pickup_fee_xaf", 0),
        )

        fun listFrom(arr: JSONArray?): List<NearbyDriver> {
            if (arr == null) return emptyList()
            val out = ArrayList<NearbyDriver>(arr.length())
            // Entries that are not JSON objects make optJSONObject return null and are skipped, so
            // the list can be shorter than the array.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(fromJson(it)) }
            return out
        }
    }
}
