package com.alvalia.drive

import android.app.Application
import android.content.Context
import com.alvalia.drive.update.UpdateUi
import com.alvalia.drive.util.AutoOpen
import com.alvalia.drive.util.Notif
import com.alvalia.drive.util.Voice
import org.maplibre.android.MapLibre

// Application SICOS Drive — initialisations globales au démarrage.
class SicosApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // MapLibre must be initialised before any map view is created. Application.onCreate runs
        // before every activity, so this happens once per process.
        MapLibre.getInstance(this)   // config globale MapLibre, une seule fois
        Voice.init(this)
        AutoOpen.init(this)
        Notif.ensureChannels(this)   // canaux de notification
        UpdateUi.install(this)
    }
}
