package com.alvalia.drive.ui

import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    internal lateinit var session: Session
    private var map: SicosMap? = null
    private lateinit var driverLayer: DriverMarkerLayer
    private var activeRide: ClientRide? = null
    private var lastRideStatus: String? = null
    private var lastRideDriverId: Int? = null
    private var shownDriverPhoto: String? = null
    private val spoken = HashSet<String>()

    // trajet de la course en cours, rafraîchi périodiquement
    private var routeKey: String? = null      // "<rideId>:<status>"
    private var routeJob: Job? = null
    private var routeAtMs = 0L
    private var routeFitted: String? = null   // dernier trajet auto-cadré (recentre si ça change)
    private var routeDestEnd: Pair<Double, Double>? = null  // fin du tracé en course (= la destination)

    /** Ligne du trajet en direct + temps restant. Avant prise en charge : conducteur → client.
     *  Une fois la course commencée : le trajet restant de la course vers la destination. */
    private fun updateRideRoute(ride: ClientRide) {
        // Only "accepted" and "started" have a route. Any other status drops the line and ETA, but
        // only if something was shown or pending.
        if (ride.status != "accepted" && ride.status != "started") {
            if (routeKey != null || routeJob != null) clearRideRoute(); return
        }
        val key = "${ride.rideId}:${ride.status}"
        // A new ride or stage cancels the pending fetch. Otherwise the guard below would block the
        // new key until the old request ends.
        if (routeKey != null && routeKey != key) clearRideRoute()   // changement d'étape
        // At most one route request is in flight at a time.
        if (routeJob?.isActive == true) return
        // The same ride and stage is refetched at most every 20 s.
        if (routeKey == key && SystemClock.elapsedRealtime() - routeAtMs < 20_000) return

        routeJob = lifecycleScope.launch {
            try {
                val r = Api.rideRoute(session.clientUid, ride.rideId)
                // The ride may have ended or changed stage while the request was running. A result
                // for an older key is dropped without touching the map.
                val cur = activeRide ?: return@launch
                if ("${cur.rideId}:${cur.status}" != key) return@launch
                // The time is stamped even when there is no route, so a null answer is also
                // throttled for 20 s.
                routeKey = key; routeAtMs = SystemClock.elapsedRealtime()
                if (r == null) {
                    map?.setRoute(null); binding.tvRideEta.visibility = View.GONE
                    binding.tvRouteCredit.visibility = View.GONE; return@launch
                }
                map?.setRoute(r.points)
                // En course, la fin du tracé est la destination.
                if (cur.status == "started") {
                    routeDestEnd = r.points.last(); showDestination(cur)
                }
                binding.tvRideEta.text = getString(
                    if (cur.status == "accepted") R.string.ride_eta_pickup else R.string.ride_eta_dest,
                    Format.duration(r.durationS), Format.distanceM(r.distanceM)
                )
                binding.tvRideEta.visibility = View.VISIBLE
                binding.tvRouteCredit.visibility = View.VISIBLE
                binding.tvRideDistance.visibility = View.GONE   // l'ETA remplace la distance
                // Cadrer la carte sur le trajet une fois par étape, et l'annoncer.
                if (routeFitted != key) {
                    // The key is set before framing, so the fit and spoken ETA happen once per
                    // stage, not on every 20 s refresh.
                    routeFitted = key; fitRoute(r.points)
                    Voice.say(
                        if (cur.status == "accepted")
                            "Il arrive dans environ ${Spoken.duration(r.durationS)}."
                        else
                            "Arrivée à destination dans environ ${Spoken.duration(r.durationS)}."
                    )
                }
                // annoncé une seule fois par course
                if (cur.status == "started" && r.distanceM <= 300 && spoken.add("${cur.rideId}:dest-near")) {
                    Voice.say("Vous approchez de votre destination.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Échec : on ne vide pas un trajet déjà tracé.
                routeKey = key; routeAtMs = SystemClock.elapsedRealtime()
            }
        }
    }

    /** Cadrer le trajet entre le panneau du haut et la card de course. Si ces panneaux
     *  laissent trop peu de carte, on réduit les marges : mieux vaut tout voir que l'élégance. */
    private fun fitRoute(points: List<Pair<Double, Double>>) {
        val m = map ?: return
        val dp = resources.displayMetrics.density
        val gap = (24 * dp).toInt()                    // marge entre un panneau et le trajet
        val loc = IntArray(2)
        binding.map.getLocationInWindow(loc); val mapTop = loc[1]
        binding.cardRide.getLocationInWindow(loc); val cardTop = loc[1]
        var top = binding.overlay.paddingTop + gap     // sous le panneau du haut
        // Bottom inset is the part of the map hidden behind the ride card, plus the gap. For
        // example, map top 0, height 2000, card top 1400 and density 3 give 2000 − 1400 + 72 =
        // 672.
        var bottom = mapTop + binding.map.height - cardTop + gap   // au-dessus de la card de course
        val minVisible = (120 * dp).toInt()
        // For example, density 2, map 600, top 248 and bottom 348 leave 4 px. This gives top 48
        // and bottom max(600 − 48 − 240, 48) = 312, so 240 px stay visible.
        if (binding.map.height - top - bottom < minVisible) {      // pas de place ? on renonce à l'élégance
            top = gap
            bottom = (binding.map.height - top - minVisible).coerceAtLeast(gap)
        }
        m.showWhole(points, top.coerceAtLeast(0), bottom.coerceAtLeast(0))
    }

    private fun clearRideRoute() {
        // Resetting routeFitted makes the next stage reframe the map and announce again.
        routeJob?.cancel(); routeJob = null; routeKey = null; routeFitted = null; routeDestEnd = null
        map?.setRoute(null); binding.tvRideEta.visibility = View.GONE
        binding.tvRouteCredit.visibility = View.GONE
    }

    /** Arrêter le tracking et vider l'interface de la course. */
    private fun endRide(ride: com.alvalia.drive.data.ClientRide?) {
        // Clearing spoken lets the next ride announce "dest-near" again.
        clearRideRoute(); spoken.clear()
        // annonce vocale selon le motif de fin
        when (ride?.status) {
            "completed" -> Voice.say("Vous êtes arrivé. Merci d'avoir été transporté par Velora Ride. Bye Velora Auto. Pour votre sécurité. À la prochaine.")
            "expired" -> Voice.say(
                if (ride?.dispatch == true) "Aucun conducteur n'a accepté pour le moment. Réessayez dans un instant."
                else "Pas de réponse du conducteur. Choisissez-en un autre sur la carte.")
            "cancelled" -> Voice.say("La course a été annulée.")
            "refused" -> Voice.say("Le conducteur ne peut pas vous prendre. Choisissez-en un autre sur la carte.")
        }
        // course terminée → on oublie la dernière destination
        if (ride?.status == "completed") { session.lastDest = null; session.lastExtra = 0 }
        activeRide = null; lastRideStatus = null; lastRideDriverId = null; shownDriverPhoto = null
        session.activeRideId = 0L
        showDestination(null)
        binding.cardRide.visibility = View.GONE
        binding.cardTop.visibility = View.VISIBLE
        showDriversSheet(true)
        driverLayer.render(emptyList())
        // Après le layout, on revient au rayon de recherche si aucune course n'a repris.
        val slot = this
        // Posted so it runs after the layout changes above. It is skipped if a new ride started
        // meanwhile.
        binding.root.post {
            if (slot.activeRide == null) slot.showRadius()
        }

        // Dialogue de fin ; sauf course terminée, on propose une nouvelle demande.
        val message = when (ride?.status) {
            "completed" -> R.string.ride_end_completed
            "expired" -> if (ride?.dispatch == true) R.string.ride_end_none else R.string.ride_end_expired
            "cancelled" -> R.string.ride_end_cancelled
            "refused" -> R.string.ride_end_refused
            else -> null
        } ?: return
        // No dialog on an activity that is going away.
        if (isFinishing || isDestroyed) return
        val b = AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null)
        if (ride?.status != "completed") {
            b.setNeutralButton(R.string.ride_end_again) { _, _ -> showOrderSheet(null) }
        }
        b.show()
    }

}
