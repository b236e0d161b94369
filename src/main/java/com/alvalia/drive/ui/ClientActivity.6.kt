package com.alvalia.drive.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.alvalia.drive.R
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.Notif
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice

class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    internal lateinit var session: Session
    private var map: SicosMap? = null
    private lateinit var driverLayer: DriverMarkerLayer

    private var activeRide: ClientRide? = null
    private var lastRideStatus: String? = null
    private var lastRideDriverId: Int? = null

    // ── Ride ────────────────────────────────────────────────────────────────

    // Annonces déjà prononcées (évite de les répéter).
    private val spoken = HashSet<String>()

    internal fun setRide(ride: ClientRide) {
        // Both the previous status and driver id are read before being overwritten. The change
        // checks and the driver-switch announcement depend on the values from the previous call.
        val prevStatus = lastRideStatus
        val statusChanged = lastRideStatus != ride.status
        activeRide = ride
        lastRideStatus = ride.status
        session.setActiveRideId(ride.rideId)
        val d = ride.driver
        // The previous driver id lets a dispatched pending ride detect that a different driver was
        // assigned between two updates.
        val prevDriverId = lastRideDriverId
        lastRideDriverId = d.id

        // On est en course : le formulaire et la liste des conducteurs s'effacent.
        binding.cardTop.visibility = View.GONE
        binding.cardRide.visibility = View.VISIBLE
        showDriversSheet(false)
        placeCompass()

        when (ride.status) {
            "pending" -> {
                if (ride.dispatch) {
                    binding.tvRideTitle.text = getString(R.string.ride_search_title)
                    binding.tvRideInfo.text = getString(R.string.ride_search_info, d.name, d.vehicle, d.court)
                    // Relance auto : on prévient qu'on a changé de conducteur.
                    if (prevStatus == "pending" && prevDriverId != null && prevDriverId != d.id) {
                        val prevKm = ride.driverDistanceKm
                        // The distance is converted from km to whole metres, so 1.25 km is passed
                        // as 1250.
                        val prevDist = prevKm?.let { ", à ${Spoken.distance((it * 1000).toInt())}" }.orEmpty()
                        val pickupWarn =
                            if (ride.pickupFeeXaf > 0) " Supplément conducteur éloigné : ${ride.pickupFeeXaf} francs." else ""
                        Voice.say("Le conducteur précédent n'est pas disponible. Demande envoyée à ${d.name}$prevDist.$pickupWarn")
                    }
                } else {
                    binding.tvRideTitle.text = getString(R.string.ride_pending_title, d.name)
                    binding.tvRideInfo.text = getString(R.string.ride_pending_info, ride.ttlS ?: 0)
                }
            }
            "accepted" -> {
                binding.tvRideTitle.text = getString(R.string.ride_accepted_title, d.name)
                binding.tvRideInfo.text = getString(R.string.ride_driver_info, d.vehicle, d.court)
            }
            else -> {
                binding.tvRideTitle.text = getString(R.string.ride_started_title, d.name)
                binding.tvRideInfo.text = getString(R.string.ride_driver_info, d.vehicle, d.court)
            }
        }

        // Distance du conducteur (jamais en attente, ni quand l'ETA est affichée).
        val dKm = ride.driverDistanceKm
        // This reads the ETA view's current visibility and does not set it. Distance is shown only
        // when it is known, the ride is not pending, and no ETA is visible.
        if (dKm != null && ride.status != "pending" && binding.tvRideEta.visibility != View.VISIBLE) {
            binding.tvRideDistance.text = getString(R.string.ride_driver_distance, Format.distanceKm(dKm))
            binding.tvRideDistance.visibility = View.VISIBLE
        } else {
            binding.tvRideDistance.visibility = View.GONE
        }

        // Appel du conducteur : seulement s'il a un numéro.
        val canCall = d.phone != null
        binding.btnRideCall.visibility = if (canCall) View.VISIBLE else View.GONE
        // Once the ride has started, cancelling is no longer offered.
        binding.btnRideCancel.visibility = if (ride.status == "started") View.GONE else View.VISIBLE

        showDriverIdentity(ride)

        // Prix : tarif ou offre du client, avec le supplément conducteur éloigné.
        val baseFare = ride.fareXaf
        val offer = ride.offerXaf
        val pickupFee = ride.pickupFeeXaf
        val total = ride.totalXaf
        if (baseFare != null) {
            // The client's offer is shown only when it is strictly above the base fare. An equal
            // or lower offer displays as the plain fare.
            val base = if (offer != null && offer > baseFare) {
                getString(R.string.ride_fare_offer, Format.fcfa(baseFare), Format.fcfa(offer))
            } else {
                getString(R.string.ride_fare, Format.fcfa(baseFare))
            }
            // The total line needs both a positive pickup fee and a known total. Otherwise only
            // the base line is shown.
            binding.tvRideFare.text = if (pickupFee > 0 && total != null) {
                "$base\n" +
                    getString(R.string.ride_fare_total, Format.fcfa(pickupFee), Format.fcfa(total))
            } else base
            binding.tvRideFare.visibility = View.VISIBLE
        } else if (pickupFee > 0) {
            binding.tvRideFare.text = getString(R.string.ride_pickup_only, Format.fcfa(pickupFee))
            binding.tvRideFare.visibility = View.VISIBLE
        } else binding.tvRideFare.visibility = View.GONE

        // Hausser son offre : en attente uniquement, sans contre-offre, et tant
        // qu'une hausse de 100 reste sous le plafond (3× le prix de base à défaut).
        val maxOffer = ride.offerMaxXaf ?: baseFare?.times(3)
        binding.btnRideRaise.visibility =
            if (ride.status == "pending" && !ride.counterWaiting && baseFare != null && maxOffer != null &&
                (offer ?: baseFare) + 100 <= maxOffer
            ) View.VISIBLE else View.GONE

        // This must run after the status text is set, because it may replace tvRideInfo with
        // counter-offer wording.
        showCounter(ride)

        // Conducteur sur la carte.
        val lat = d.lat
        val lng = d.lng
        if (lat != null && lng != null) {
            driverLayer.render(
                listOf(
                    NearbyDriver(
                        d.id, d.name, d.court, d.vehicleType, d.vehicle, d.photo,
                        lat, lng, 0, false, d.motoNo,
                    ),
                ),
            )
            // The map only recentres when the status actually changes. Repeated updates with the
            // same status leave the user's view alone.
            if (statusChanged && ride.status != "pending") map?.animateTo(lat, lng)
        } else driverLayer.render(emptyList())

        updateRideRoute(ride)
        showDestination(ride)
        announceRide(ride, prevStatus)
    }

    /** Contre-offre du conducteur : carte à accepter/refuser. */
    private fun showCounter(ride: ClientRide) {
        val counter = ride.counterXaf
        // Any missing piece hides the card. A refused counter on a non-dispatch pending ride keeps
        // its own info text.
        if (!ride.counterWaiting || counter == null) {
            binding.cardRideCounter.visibility = View.GONE
            // Prix décliné mais course maintenue.
            if (ride.status == "pending" && ride.counterState == "refused" && !ride.dispatch) {
                binding.tvRideInfo.text = getString(R.string.ride_counter_refused_info)
            }
            return
        }
        val d = ride.driver
        // The counter offer is compared with the client's offer, falling back to the base fare.
        val offer = ride.offerXaf ?: ride.fareXaf
        val pickupFee = ride.pickupFeeXaf
        val total = ride.counterTotalXaf
        binding.tvCounterTitle.text = getString(R.string.ride_counter_title, d.name)
        var detail = if (offer != null) {
            getString(R.string.ride_counter_price, Format.fcfa(counter), Format.fcfa(offer))
        } else {
            getString(R.string.ride_counter_price_only, Format.fcfa(counter))
        }
        if (pickupFee > 0 && total != null) {
            detail += "\n" + getString(R.string.ride_fare_total, Format.fcfa(pickupFee), Format.fcfa(total))
        }
        binding.tvCounterDetail.text = detail
        binding.tvCounterTtl.text = getString(R.string.ride_counter_ttl, ride.counterTtlS ?: 0)
        binding.btnCounterAccept.text =
            getString(R.string.ride_counter_accept_total, Format.fcfa(total ?: counter))
        if (!ride.dispatch) binding.tvRideInfo.text = getString(R.string.ride_counter_info)
        binding.cardRideCounter.visibility = View.VISIBLE
        // The key combines the ride and the amount. Each new counter amount buzzes and speaks
        // once, and repeats of the same amount stay silent.
        if (spoken.add("counter:${ride.rideId}:$counter")) {
            Notif.buzz(this)
            val from = offer?.let { ", au lieu de $it francs" }.orEmpty()
            val withPickup = if (pickupFee > 0 && total != null) {
                " Avec le supplément, total : $total francs."
            } else ""
            Voice.say("${d.name} propose son prix : $counter francs$from.$withPickup Acceptez ou refusez.")
        }
    }

}
