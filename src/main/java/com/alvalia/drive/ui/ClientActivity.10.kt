package com.alvalia.drive.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Voice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    internal lateinit var session: Session
    private var map: SicosMap? = null

    /** Dernière position du client */
    private var myPoint: Pair<Double, Double>? = null

    /** Course en cours — alimente le bouton d'alerte et le partage */
    private var activeRide: com.alvalia.drive.data.ClientRide? = null

    /** Ligne lisible décrivant le chauffeur, reprise dans le message d'alerte */
    private fun driverLine(ride: com.alvalia.drive.data.ClientRide): String {
        val d = ride.driver
        val moto = d.motoNo?.let {
            "${if (d.vehicleType == "MOTO") "moto n° " else "véhicule n° "}$it"
        }
        val plaque = d.plate?.let { "plaque $it" }
        // Null name, motoNo or plate are dropped; vehicle and court are always included.
        return listOfNotNull(d.name, d.vehicle.lowercase(), "Velo ${d.court}", moto, plaque)
            .joinToString(", ")
    }

    /**
     * Alerte d'urgence. Le menu propose, dans l'ordre :
     *   1 · police (appel)
     *   2 · numéro de la course, s'il est connu (appel ou WhatsApp)
     *   3 · proches (WhatsApp, message pré-rempli)
     * Chaque choix enregistre aussi l'alerte côté serveur.
     */
    private fun showAlert() {
        // With no active ride, no menu is shown.
        val ride = activeRide ?: return
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        options += getString(R.string.alert_police, ride.policePhone)
        actions += {
            dial(ride.policePhone)
            raiseAlert(ride, "police") { }
        }

        // Both entries appear only when the ride has this number.
        ride.sicosPhone?.let { chauffeurTel ->
            options += getString(R.string.alert_sicos_call)
            actions += {
                dial(chauffeurTel)
                raiseAlert(ride, "sicos_call") { }
            }
            options += getString(R.string.alert_sicos_whatsapp)
            actions += {
                raiseAlert(ride, "sicos_whatsapp") { url ->
                    sendWhatsApp(alertText(ride, url), chauffeurTel)
                }
            }
        }

        options += getString(R.string.alert_relative)
        actions += {
            raiseAlert(ride, "relative") { url -> sendWhatsApp(alertText(ride, url)) }
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.alert_title)
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(R.string.alert_close, null)
            .show()
    }

    /** Enregistre l'alerte côté serveur puis enchaîne (passe l'URL publique du lien de suivi). */
    private fun raiseAlert(
        ride: com.alvalia.drive.data.ClientRide,
        action: String,
        then: (shareUrl: String?) -> Unit,
    ) {
        // Position is read at tap time, so the alert carries the point known then, even if it
        // changes while the request runs.
        val p = myPoint
        lifecycleScope.launch {
            val url = try {
                Api.alert(
                    session.clientUid,
                    ride.rideId,
                    p?.first,
                    p?.second,
                    action,
                )
            } catch (e: CancellationException) {
                // Cancellation must pass through, or the generic catch below would swallow it and
                // run the follow-up after the scope is cancelled.
                throw e
            } catch (_: Exception) {
                // En cas d'échec, l'appel ou le partage part quand même, sans lien de suivi.
                null
            }
            // Runs whether the server call succeeded or not; url is null on failure.
            then(url)
        }
    }

    private fun alertText(ride: com.alvalia.drive.data.ClientRide, url: String?): String {
        val p = myPoint
        return buildString {
            append("ALERTE : j'ai besoin d'aide. Je suis en course Velo Ride ")
            append("avec ").append(driverLine(ride)).append(".")
            if (p != null) {
                append("\nMa position : https://maps.google.com/?q=${p.first},${p.second}")
            }
            if (url != null) append("\nSuivi en direct : $url")
        }
    }

    /**
     * WhatsApp : avec un numéro → chat privé de ce numéro ; sans → partage de texte.
     * Tente wa.me puis redescend d'un cran plutôt que d'échouer.
     */
    private fun sendWhatsApp(text: String, phone: String? = null) {
        if (phone != null) {
            // wa.me attend le numéro en international, sans +, espaces ni tirets
            val msisdn = phone.filter { it.isDigit() }.let { d ->
                if (d.length == 9) "237$d" else d
            }
            val chat = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$msisdn?text=${Uri.encode(text)}"),
            )
            try {
                startActivity(chat)
                return
            } catch (_: ActivityNotFoundException) {
                // pas de WhatsApp / pas de navigateur → repli partage ci-dessous
            }
        }
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // WhatsApp first, then WhatsApp Business, then the system chooser.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                // The copy keeps the package off share, which the chooser below still uses.
                startActivity(Intent(share).setPackage(pkg))
                return
            } catch (_: ActivityNotFoundException) {
                // non installé → essai suivant
            }
        }
        try {
            startActivity(Intent.createChooser(share, getString(R.string.share_with)))
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.share_failed))
        }
    }

    private fun dial(phone: String) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
        } catch (_: ActivityNotFoundException) {
            // With no dialer, the number is shown so it can be dialed by hand.
            toast(phone)
        }
    }

    private fun renderVoiceButton() {
        binding.btnVoice.setIconResource(
            if (Voice.enabled) R.drawable.ic_volume_on else R.drawable.ic_volume_off
        )
        binding.btnVoice.contentDescription = getString(
            if (Voice.enabled) R.string.voice_menu_off else R.string.voice_menu_on
        )
    }

    /**
     * La boussole se place juste sous la carte du haut ; si celle-ci n'est pas
     * affichée, juste sous le padding haut de l'overlay.
     */
    private fun placeCompass() {
        val dp = resources.displayMetrics.density
        // For example, density 2.0 gives 24 px.
        val pad = (12 * dp).toInt()
        val top = binding.cardTop
        // Before layout a visible card still has zero height, so the overlay padding is used
        // instead.
        val targetTop = if (top.visibility == View.VISIBLE && top.height > 0) {
            top.bottom + pad
        } else {
            binding.overlay.paddingTop + pad
        }
        map?.setCompassTop(targetTop)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object
}
