package com.alvalia.drive.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alvalia.drive.R
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.data.Session

/**
 * Rappel « vous êtes hors ligne » : quand le chauffeur quitte l'écran en restant connecté, une
 * notification lui rappelle, après [DELAY_MS], qu'aucune course ne lui est proposée.
 */
object OfflineNotice {

    private const val ID = 2
    private const val DELAY_MS = 5 * 60_000L

    private val main = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /** Programme le rappel ; un rappel déjà programmé est remplacé. */
    fun schedule(ctx: Context) {
        val app = ctx.applicationContext
        cancel(app)
        val r = Runnable {
            pending = null
            // Vérifié à l'échéance : toujours connecté et toujours hors ligne.
            if (Session(app).isDriverLoggedIn && !DriverState.state.value.online) show(app)
        }
        pending = r
        main.postDelayed(r, DELAY_MS)
    }

    /** Annule le rappel programmé et retire la notification affichée. */
    fun cancel(ctx: Context) {
        pending?.let { main.removeCallbacks(it) }
        pending = null
        NotificationManagerCompat.from(ctx).cancel(ID)
    }

    private fun show(app: Context) {
        val n = NotificationCompat.Builder(app, Notif.CH_REMIND)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(app.getString(R.string.notif_offline_title))
            .setContentText(app.getString(R.string.notif_offline_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(app.getString(R.string.notif_offline_text)))
            .setAutoCancel(true)
            .setContentIntent(Notif.openDriver(app, ID))
            .build()
        NotificationManagerCompat.from(app).notify(ID, n)
    }
}
