package com.alvalia.drive.data

/** Réponse de l'envoi de position : commandes + moto assignée + type/engin. */
data class PositionReply(
    val rides: List<DriverRide>,
    val motoNo: String?,
    val vehicleType: String? = null,
    val hasEngin: Boolean? = null,
)
