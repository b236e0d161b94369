package com.alvalia.drive.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.Voice
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    internal lateinit var session: Session
    private var activeRide: ClientRide? = null

    // ---------- Détail d'une course : annuler / surenchérir / partager ----------

    // Each action disables its button while the request runs and re-enables it afterwards.
    private fun cancelRide() {
        val ride = activeRide ?: return
        binding.btnRideCancel.isEnabled = false
        lifecycleScope.launch {
            try {
                Api.cancelRide(session.clientUid, ride.rideId)
                // Only runs once the server accepted the cancel; on failure the ride stays active.
                endRide(null)
                Voice.say("Course annulée.")
                toast(getString(R.string.ride_end_cancelled))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                binding.btnRideCancel.isEnabled = true
            }
        }
    }

    private fun raiseOffer() {
        val ride = activeRide ?: return
        // Without a fare there is no base to raise from, so nothing is sent.
        val fare = ride.fareXaf ?: return
        // Each tap raises by 100 over the current offer, or over the fare when no offer exists
        // yet: fare 1500 with no offer gives 1600, then 1700.
        val next = (ride.offerXaf ?: fare) + 100
        binding.btnRideRaise.isEnabled = false
        lifecycleScope.launch {
            try {
                val updated = Api.raiseOffer(session.clientUid, ride.rideId, next)
                // Records how far the server-accepted offer sits above the fare, e.g. 1700 - 1500
                // = 200; a null offer counts as the fare, giving 0.
                session.lastExtra = (updated.offerXaf ?: fare) - fare
                setRide(updated)
                // Falls back to the requested amount if the response carries no offer.
                toast(getString(R.string.ride_raise_done, Format.fcfa(updated.offerXaf ?: next)))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                binding.btnRideRaise.isEnabled = true
            }
        }
    }

    private fun shareRide() {
        val ride = activeRide ?: return
        binding.btnRideShare.isEnabled = false
        lifecycleScope.launch {
            try {
                val url = Api.shareRide(session.clientUid, ride.rideId)
                // Uses the ride captured at tap time, not whatever activeRide holds once the link
                // returns.
                sendWhatsApp(
                    "Je suis en course avec SICOS Drive : ${driverLine(ride)}.\n" +
                        "Suivez mon trajet en direct : $url",
                )
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.share_failed))
            } catch (e: Exception) {
                toast(getString(R.string.share_failed))
            } finally {
                binding.btnRideShare.isEnabled = true
            }
        }
    }
}
