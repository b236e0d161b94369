package com.alvalia.drive.util

import androidx.appcompat.widget.TooltipCompat
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.SatelliteConfig
import com.alvalia.drive.data.Session
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton « couches » : fond de carte routier ou satellite, choix mémorisé dans la session. */
object MapLayers {

    /**
     * Branche [fab] sur [map] : applique le choix mémorisé, rafraîchit la config satellite,
     * puis bascule plan ↔ satellite à chaque appui. [toast] reçoit un id de chaîne.
     */
    fun attach(session: Session, map: SicosMap, fab: FloatingActionButton, scope: CoroutineScope, toast: (Int) -> Unit) {
        TooltipCompat.setTooltipText(fab, fab.context.getString(R.string.map_layers))
        // The stored config shows the remembered choice at once, even offline.
        var config = session.satelliteConfig
        map.setSatellite(config, session.mapSatellite)
        scope.launch {
            config = load(session)
            map.setSatellite(config, session.mapSatellite)
        }
        fab.setOnClickListener {
            if (session.mapSatellite) {
                session.mapSatellite = false
                map.setSatellite(config, false)
                toast(R.string.map_plan)
                return@setOnClickListener
            }
            scope.launch {
                // No config yet (server unreachable at start): ask again before giving up.
                val c = config ?: load(session).also { config = it }
                if (c == null) {
                    toast(R.string.map_satellite_unavailable)
                    return@launch
                }
                session.mapSatellite = true
                map.setSatellite(c, true)
                toast(R.string.map_satellite)
            }
        }
    }

    /** Config du serveur (mémorisée), ou la dernière connue si le serveur est injoignable. */
    private suspend fun load(session: Session): SatelliteConfig? = try {
        Api.mapConfig().also { session.satelliteConfig = it }
    } catch (e: ApiException) {
        session.satelliteConfig
    }
}
