package com.alvalia.drive.util

/** Zone de travail du chauffeur : son périmètre, tel que le publie [com.alvalia.drive.data.DriverState.perimeter]. */
object Zone {

    /** Points (lat, lng) du périmètre ; vide tant qu'aucun n'est connu. */
    @Volatile
    private var perimeter: List<Pair<Double, Double>> = emptyList()

    fun setPerimeter(points: List<Pair<Double, Double>>) {
        perimeter = points
    }
}
