/*
 * Keeps the auto-open switch and a one-time "permission asked" flag in private shared preferences.
 * init must run first, because openAfterAnnouncement uses the application context it stores. That
 * method reads the current driver state and passes the decision to the pure shouldOpen. If the
 * answer is yes, it starts DriverActivity, tagged with EXTRA_AUTO.
 */
package com.alvalia.drive.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.ui.DriverActivity

/**
 * Ouverture automatique de l'écran chauffeur après l'annonce d'une demande.
 *
 * L'autorisation « Afficher par-dessus d'autres applis » est la condition
 * du lancement depuis l'arrière-plan.
 */
object AutoOpen {

  private const val PREFS = "sicos_drive"
  private const val KEY_ON = "auto_open"
  private const val KEY_ASKED = "auto_open_asked"

  /** Marqueur d'intention : l'écran a été ouvert automatiquement. */
  const val EXTRA_AUTO = "sicos_auto_open"

  /**
   * Stays null until init runs. Before that, openAfterAnnouncement returns without doing anything.
   */
  private var app: Context? = null

  fun init(ctx: Context) { app = ctx.applicationContext }

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Defaults to true, so auto-open is on until the driver turns it off.
   */
  fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, true)

  fun setEnabled(ctx: Context, on: Boolean) {
    prefs(ctx).edit().putBoolean(KEY_ON, on).apply()
  }

  fun permitted(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

  fun permissionIntent(ctx: Context): Intent = Intent(
    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    Uri.parse("package:${ctx.packageName}")
  )

  /** L'autorisation n'est demandée qu'une fois. */
  fun shouldAsk(ctx: Context): Boolean =
    enabled(ctx) && !permitted(ctx) && !prefs(ctx).getBoolean(KEY_ASKED, false)

  /**
   * Once this is set, shouldAsk stays false even if the driver refused the permission.
   */
  fun markAsked(ctx: Context) {
    prefs(ctx).edit().putBoolean(KEY_ASKED, true).apply()
  }

  /**
   * Appelé après l'annonce vocale. Si une demande est toujours en attente
   * et que l'appli n'est pas visible, l'écran s'ouvre tout seul.
   */
  fun openAfterAnnouncement() {
    val ctx = app ?: return
    val s = DriverState.state.value
    if (!shouldOpen(enabled(ctx), permitted(ctx), DriverVoice.appVisible, s)) return
    openScreen(ctx)
  }

  /**
   * Takes only plain values, so it can be tested without Android. For example, enabled, permitted,
   * app hidden, online, and one ride with status "pending" gives true. Any single false condition
   * gives false.
   */
  internal fun shouldOpen(
    enabled: Boolean,
    permitted: Boolean,
    appVisible: Boolean,
    state: DriverState.State
  ): Boolean =
    enabled && permitted && !appVisible && state.online &&
      state.rides.any { it.status == "pending" }

  private fun openScreen(ctx: Context) {
    // NEW_TASK is required to start an activity from the application context. SINGLE_TOP and
    // REORDER_TO_FRONT bring back an existing screen instead of stacking a new one.
    val i = Intent(ctx, DriverActivity::class.java)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      )
      .putExtra(EXTRA_AUTO, true)
    // A failed launch is silently ignored.
    runCatching { ctx.startActivity(i) }
  }
}
