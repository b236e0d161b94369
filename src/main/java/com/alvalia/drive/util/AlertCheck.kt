/*
 * Builds the checklist of phone settings that decide whether ride requests are heard and seen.
 * Each row is a Line holding a pass flag, a French message for the driver and a Fix naming the
 * settings screen that a tap on the row should open. The rows always come in the same order. The
 * two channel rows appear only when the channel exists on Android O or later.
 */
package com.alvalia.drive.util

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager

object AlertCheck {

  /**
   * NONE marks a row the driver cannot fix from the app, such as the vibrator row.
   */
  enum class Fix { NONE, NOTIFICATIONS, CHANNEL, SOUND, BATTERY, OVERLAY, VOICE }

  class Line(val ok: Boolean, val text: String, val fix: Fix) {
    /**
     * Prefixes a check mark or a cross, so the row's state shows even without colour.
     */
    fun label() = (if (ok) "✓ " else "✗ ") + text
  }

  fun lines(ctx: Context): List<Line> {
    val out = ArrayList<Line>()
    val notify = Perms.canNotify(ctx)
    out += Line(notify,
      if (notify) "Notifications autorisées"
      else "Notifications bloquées : touchez pour les autoriser",
      Fix.NOTIFICATIONS)

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // If the channel has not been created yet, both channel rows are left out and the list is
      // two rows shorter.
      nm?.getNotificationChannel(Notif.CH_RIDES)?.let { ch ->
        val loud = ch.importance >= NotificationManager.IMPORTANCE_HIGH
        out += Line(loud,
          if (loud) "Demandes de course : son et fenêtre en haut de l'écran"
          else "Demandes de course en silence : touchez, puis choisissez « Urgent » (son et fenêtre)",
          Fix.CHANNEL)
        // Both channel rows send the tap to the same channel settings screen.
        out += Line(ch.shouldVibrate(),
          if (ch.shouldVibrate()) "Vibration des demandes activée"
          else "Vibration des demandes coupée : touchez, puis activez « Vibration »",
          Fix.CHANNEL)
      }
    }
    val vibrates = hasVibrator(ctx)
    out += Line(vibrates,
      if (vibrates) "Le téléphone a un vibreur"
      else "Ce téléphone n'a pas de vibreur (ou il est en panne)",
      Fix.NONE)

    // « Ne pas déranger » est signalé dès qu'il filtre quoi que ce soit.
    if (nm != null) {
      val free = nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
      out += Line(free,
        if (free) "« Ne pas déranger » est coupé"
        else "« Ne pas déranger » est actif : il bloque sons et vibrations. Touchez pour le régler",
        Fix.SOUND)
    }

    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // A null PowerManager gives null, and null == true is false, so the row fails.
    val battery = pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    out += Line(battery,
      if (battery) "Batterie : SICOS DRIVE n'est pas limité en arrière-plan"
      else "Batterie : le téléphone peut couper SICOS DRIVE en arrière-plan. Touchez pour régler",
      Fix.BATTERY)

    // The row passes only when the switch is on and the overlay permission is granted. The failure
    // text checks the permission first, so a missing permission is shown even when the switch is
    // also off.
    val auto = AutoOpen.enabled(ctx) && AutoOpen.permitted(ctx)
    out += Line(auto,
      if (auto) "Ouverture automatique prête"
      else when {
        !AutoOpen.permitted(ctx) -> "Ouverture automatique : « Afficher par-dessus d'autres applis » n'est pas autorisé. Touchez pour l'autoriser"
        else -> "Ouverture automatique coupée dans le menu. Touchez pour l'activer"
      },
      Fix.OVERLAY)

    val voice = Voice.enabled
    out += Line(voice,
      if (voice) "Annonces vocales activées"
      else "Annonces vocales coupées. Touchez pour les activer",
      Fix.VOICE)
    return out
  }

  /**
   * Any exception, such as a null service failing the cast, gives false, and the row then reads as
   * "no vibrator".
   */
  private fun hasVibrator(ctx: Context): Boolean = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
        .defaultVibrator.hasVibrator()
    } else {
      @Suppress("DEPRECATION")
      (ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).hasVibrator()
    }
  }.getOrDefault(false)
}
