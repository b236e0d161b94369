package com.alvalia.drive.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Contrôles de permissions et de réglages système. On NE DEMANDE RIEN ici :
 * ces contrôles servent seulement à vérifier l'état courant.
 */
object Perms {

    /** Permission(s) de localisation : au moins l'une doit être accordée. */
    val LOCATION = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Au moins une précision (fine ou approximative) est accordée. */
    fun hasLocation(ctx: Context): Boolean {
        // Either grant is enough, so a coarse-only grant still returns true and callers cannot
        // assume fine accuracy.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Le service de localisation est allumé (false si le service est indisponible). */
    fun isLocationEnabled(ctx: Context): Boolean {
        // The `as?` cast with early return makes a missing or unexpected location service read as
        // "disabled" instead of throwing.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    /** Les notifications sont autorisées pour l'appli. */
    fun canNotify(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
}
