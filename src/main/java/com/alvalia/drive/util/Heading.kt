package com.alvalia.drive.util

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Calculs de cap pour les marqueurs moto : distance et cap entre deux points, sens d'affichage
 * (gauche / droite) selon l'orientation de la carte.
 */
object Heading {
    private const val EARTH_M = 6_371_000.0

    /** Marge autour du nord et du sud où le sens ne peut pas se décider : on garde le précédent. */
    private const val DEAD_DEG = 10.0

    /** Distance Haversine entre deux coordonnées, en mètres. */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // Clamping keeps rounding that pushes `a` just above 1 from taking the square root of a
        // negative.
        return EARTH_M * 2 * atan2(sqrt(a), sqrt(maxOf(0.0, 1 - a)))
    }

    /** Cap initial du premier point vers le second, en degrés (0 = nord, 90 = est), dans [0, 360). */
    fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val y = sin(dLng) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dLng)
        return norm(Math.toDegrees(atan2(y, x)))
    }

    /**
     * Sens du dessin à l'écran : vrai quand le cap, vu sur la carte tournée de [mapBearing], part
     * vers la gauche (ouest de l'écran). Cap inconnu, ou presque nord / sud à l'écran : [previous].
     */
    fun facingLeft(bearing: Double?, mapBearing: Double, previous: Boolean): Boolean {
        if (bearing == null || bearing.isNaN()) return previous
        val onScreen = norm(bearing - mapBearing)
        return when {
            onScreen > DEAD_DEG && onScreen < 180 - DEAD_DEG -> false
            onScreen > 180 + DEAD_DEG && onScreen < 360 - DEAD_DEG -> true
            else -> previous
        }
    }

    /** La carte a tourné d'au moins [minDeg] depuis [mapBearing] (écart le plus court, en degrés). */
    fun mapTurned(bearing: Double, mapBearing: Double, minDeg: Double): Boolean {
        val d = abs(norm(bearing - mapBearing))
        return minOf(d, 360 - d) >= minDeg
    }

    private fun norm(deg: Double): Double = ((deg % 360) + 360) % 360
}
