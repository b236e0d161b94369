package com.alvalia.drive.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    companion object

    private lateinit var binding: ActivityClientBinding
    private lateinit var session: Session
    private var activeRide: ClientRide? = null
    private var map: SicosMap? = null
    private var routeDestEnd: Pair<Double, Double>? = null

    // Annonces vocales déjà faites, clé = "rideId:étape".
    private val spoken = HashSet<String>()

    private fun answerCounter(accept: Boolean) {
        // Without an active ride there is nothing to answer.
        val ride = activeRide ?: return
        // Both buttons stay disabled while the request is in flight, which blocks a second answer.
        binding.btnCounterAccept.isEnabled = false
        binding.btnCounterRefuse.isEnabled = false
        lifecycleScope.launch {
            try {
                val updated = Api.answerCounter(session.clientUid, ride.rideId, accept)
                if (updated.isActive) setRide(updated) else endRide(updated)
                // The dispatch flag picks the refusal message: one wording when it is set, another
                // when it is not.
                if (!accept) toast(getString(
                    if (updated.dispatch) R.string.ride_counter_refused_next
                    else R.string.ride_counter_refused_done))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
                // A failed answer can still carry the ride's current state. Applying it keeps the
                // screen in step even though the request failed.
                e.json?.optJSONObject("ride")?.let { r ->
                    val u = ClientRide.fromJson(r)
                    if (u.isActive) setRide(u) else endRide(u)
                }
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                // This runs after success, error or ending the ride, so the buttons never stay
                // disabled.
                binding.btnCounterAccept.isEnabled = true
                binding.btnCounterRefuse.isEnabled = true
            }
        }
    }

    /** URL de la photo conducteur actuellement affichée ("" si aucune). */
    private var shownDriverPhoto: String? = null

    private fun showDriverIdentity(ride: ClientRide) {
        val d = ride.driver
        // Identité conducteur : dévoilée à l'acceptation seulement (jamais la course ouverte).
        val visible = ride.status == "accepted" || ride.status == "started"

        if (visible) {
            // On (re)charge la photo seulement quand l'URL change.
            binding.imgRideDriver.visibility = View.VISIBLE
            val photo = d.photo
            // After the photo is hidden the stored value is null, which never equals "", so
            // showing it again always reloads. A missing photo is stored as "", so the placeholder
            // is set only once.
            if (shownDriverPhoto != photo.orEmpty()) {
                shownDriverPhoto = photo.orEmpty()
                if (photo != null) {
                    Coil.imageLoader(binding.imgRideDriver.context).enqueue(
                        ImageRequest.Builder(binding.imgRideDriver.context)
                            .data(photo).target(binding.imgRideDriver)
                            .crossfade(true)
                            .placeholder(R.drawable.ic_person)
                            .error(R.drawable.ic_person)
                            .transformations(CircleCropTransformation())
                            .build()
                    )
                } else binding.imgRideDriver.setImageResource(R.drawable.ic_person)
            }
        } else {
            binding.imgRideDriver.visibility = View.GONE
            shownDriverPhoto = null
        }

        val plate = d.plate
        val moto = d.motoNo
        val isMoto = d.vehicleType == "MOTO"

        if (visible && plate != null) {
            binding.tvRidePlate.text = getString(R.string.ride_plate, plate)
            binding.tvRidePlate.visibility = View.VISIBLE
        } else binding.tvRidePlate.visibility = View.GONE
        if (visible && moto != null) {
            binding.tvRideMoto.text = getString(
                if (isMoto) R.string.ride_moto_badge else R.string.ride_vehicle_badge, moto)
            binding.tvRideMoto.visibility = View.VISIBLE
        } else binding.tvRideMoto.visibility = View.GONE

        // Ce que le client doit vérifier avant de monter : numéro, véhicule, plaque.
        if (ride.status == "accepted") {
            // The vehicle number takes priority, and the plate is appended when both exist. The
            // plate is used alone only when there is no number.
            val text = when {
                moto != null -> {
                    val label = getString(
                        if (isMoto) R.string.ride_check_moto_no
                        else R.string.ride_check_vehicle_no, moto)
                    val label2 = if (plate != null)
                        getString(R.string.ride_check_and_plate, label, plate) else label
                    getString(R.string.ride_check_vehicle, d.court, label2)
                }
                plate != null -> getString(R.string.ride_check_plate, d.court, plate)
                else -> getString(R.string.ride_check, d.court)
            }
            binding.tvRideCheck.text = text
            binding.tvRideCheck.visibility = View.VISIBLE
        } else binding.tvRideCheck.visibility = View.GONE

        // Raccourcis de sécurité : seulement quand le conducteur est connu.
        binding.rowSafety.visibility = if (visible) View.VISIBLE else View.GONE

    }

    /**
     * Pose — ou retire — la destination sur la carte. Seulement pendant le trajet : aux
     * coordonnées de la course, ou à défaut à l'extrémité de la route (routeDestEnd).
     */
    private fun showDestination(ride: ClientRide?) {
        // The pin shows only during the trip. A null destination clears the pin. routeDestEnd is
        // used only when the ride has no coordinates.
        val destination = when {
            ride == null || ride.status != "started" -> null
            ride.destLat != null && ride.destLng != null -> ride.destLat to ride.destLng
            else -> routeDestEnd
        }
        map?.setDestination(destination?.first, destination?.second)
    }

    /**
     * Annonce à voix haute le changement de statut (course acceptée, course démarrée),
     * puis l'approche du conducteur tant que la course est acceptée.
     */
    private fun announceRide(ride: ClientRide, previousStatus: String?) {
        val d = ride.driver
        val who = if (d.vehicleType == "MOTO") "Votre moto-taxi" else "Votre conducteur"
        // A null previous status means there was no earlier state to compare with, so no status
        // message is spoken. The approach check below still runs.
        if (previousStatus != null && previousStatus != ride.status) {
            when (ride.status) {
                "accepted" -> {
                    val couple = if (ride.counterState == "accepted" && ride.counterXaf != null)
                        "Prix de ${ride.counterXaf} francs accepté. " else ""
                    val numero = d.motoNo?.let {
                        ", et le numéro de ${if (d.vehicleType == "MOTO") "moto" else "véhicule"} ${Spoken.code(it)}"
                    } ?: ""
                    Voice.say(
                        "${couple}${d.name} a accepté votre course. Il vient vers vous. " +
                            "Avant de monter, vérifiez le numéro KELVA ${d.court} sur la chasuble du conducteur$numero."
                    )
                }
                "started" -> {
                    val dest = Spoken.label(ride.destLabel)
                    Voice.say(
                        if (dest == null) "Course démarrée. Bonne route."
                        else "Course démarrée. Bonne route vers $dest."
                    )
                }
            }
        }
        // Approche : deux paliers (300 m, 60 m), chacun annoncé une seule fois par course.
        val metres = ride.driverDistanceKm?.times(1000)?.toInt()
        // toInt truncates, so 0.0649 km gives 64 m, which counts as near but not arrived. A null
        // distance skips both stages.
        if (ride.status == "accepted" && metres != null) {
            when {
                // Each key is added at most once per ride, so each stage is spoken only once.
                // Reaching 60 m first also marks the 300 m stage as spoken, so a later reading
                // between 60 and 300 m does not say "near" after "arrived".
                metres <= 60 -> if (spoken.add("${ride.rideId}:arrived")) {
                    spoken.add("${ride.rideId}:near")
                    Voice.say("$who est arrivé. Regardez autour de vous.")
                }
                metres <= 300 -> if (spoken.add("${ride.rideId}:near"))
                    Voice.say("$who est tout près, à ${Spoken.distance(metres)}.")
            }
        }
    }

}
