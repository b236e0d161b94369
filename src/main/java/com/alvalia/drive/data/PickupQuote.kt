package com.alvalia.drive.data

import org.json.JSONObject

/** Devis de prise en charge : montant du trajet à vide, distance routière et chauffeur proposé.
 *  `null` si le montant est absent. */
data class PickupQuote(
    val feeXaf: Int,
    val roadM: Int,
    val driverId: Int,
) {
    companion object {
        /**
         * Only the fee decides null. A missing pickup_m or driver_id becomes 0.
         */
        fun fromJson(o: JSONObject?): PickupQuote? =
            if (o == null || o.isNull("pickup_fee_xaf")) null
            else PickupQuote(o.optInt("pickup_fee_xaf"), o.optInt("pickup_m"), o.optInt("driver_id"))
    }
}
