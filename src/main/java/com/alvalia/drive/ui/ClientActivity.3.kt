package com.alvalia.drive.ui

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import coil.load
import coil.transform.CircleCropTransformation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.databinding.ItemDriverBinding
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.SicosMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Écran client : carte des conducteurs proches, liste triée sous la carte
 * et feuille de commande au tap sur un conducteur.
 */
class ClientActivity : AppCompatActivity() {

    private var activeRide: ClientRide? = null
    private lateinit var binding: ActivityClientBinding
    private lateinit var driverLayer: DriverMarkerLayer
    private var map: SicosMap? = null
    private var myPoint: Pair<Double, Double>? = null
    private var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    private var radiusKm = 5
    private var nearby: List<NearbyDriver> = emptyList()
    private var listSignature = ""

    /**
     * Liste triée : commandables d'abord, puis avec engin, puis par distance.
     * Les lignes ne sont reconstruites que si la signature de la liste change.
     */
    private fun renderDriverList(list: List<NearbyDriver>) {
        // False sorts before true, so negating each flag puts orderable drivers first, then those
        // with an engin, then the nearest.
        val ordered = list.sortedWith(
            compareBy({ !it.orderable }, { !it.hasEngin }, { it.distanceM }),
        )
        val free = ordered.count { it.orderable }
        binding.tvSheetTitle.text = if (free == 0) {
            getString(R.string.sheet_none)
        } else {
            getString(R.string.sheet_count, free)
        }

        // Distance enters the signature in 10 m steps, so 1234 m and 1239 m both give 123 and
        // small GPS drift does not rebuild the rows.
        val signature = ordered.joinToString("|") {
            "${it.id}:${it.distanceM / 10}:${it.busy}:${it.hasEngin}:${it.motoNo}:${it.photo}:${it.pickupFeeXaf}"
        }
        // The title above is set before this check, so it stays current even when the rows are
        // kept.
        if (signature == listSignature) return
        listSignature = signature

        val box = binding.listDrivers
        box.removeAllViews()
        for (d in ordered) {
            val row = ItemDriverBinding.inflate(layoutInflater, box, false)
            row.tvRowTitle.text = SicosMap.label(d.court)
            val no = d.motoNo
            row.tvRowSub.text = when {
                !d.hasEngin -> getString(R.string.row_no_engin, d.name)
                no != null && d.vehicleType == "MOTO" -> getString(R.string.row_moto, no, d.name)
                no != null -> getString(R.string.row_vehicle, no, d.name)
                else -> getString(R.string.row_plain, d.vehicle, d.name)
            }
            row.tvRowDist.text = Format.distanceM(d.distanceM)
            row.tvRowState.text = getString(
                when {
                    !d.hasEngin -> R.string.row_no_engin_state
                    d.busy -> R.string.row_busy
                    else -> R.string.row_free
                },
            )
            row.tvRowState.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (d.orderable) R.color.sicos_green else R.color.sicos_grey,
                ),
            )
            // A zero fee hides the fee line, as does a driver that cannot be ordered.
            if (d.orderable && d.pickupFeeXaf > 0) {
                row.tvRowFee.text = getString(R.string.row_fee, Format.fcfa(d.pickupFeeXaf))
                row.tvRowFee.visibility = View.VISIBLE
            } else {
                row.tvRowFee.visibility = View.GONE
            }
            row.root.alpha = if (d.orderable) 1f else 0.55f

            // Photo du conducteur, recadrée en cercle.
            d.photo?.let { photo ->
                row.imgRow.load(photo) {
                    crossfade(true)
                    placeholder(R.drawable.ic_person)
                    error(R.drawable.ic_person)
                    transformations(CircleCropTransformation())
                }
            }

            // Tapper une ligne = tapper le conducteur sur la carte.
            row.root.setOnClickListener { onListPick(d) }
            box.addView(row.root)
        }
    }

    private fun onListPick(d: NearbyDriver) {
        map?.animateTo(d.lat, d.lng)
        // Collapses the sheet so the map and the tapped driver stay visible.
        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        onDriverTapped(d.id)
    }

    /** Point autour duquel on cherche : GPS réel, puis centre carte, sinon centre par défaut. */
    private fun searchLatLng(): Pair<Double, Double> =
        myPoint ?: map?.center() ?: (SicosMap.DEFAULT_CENTER.latitude to SicosMap.DEFAULT_CENTER.longitude)

    /**
     * Au premier tour, reprend une course en attente ; ensuite rafraîchit la
     * course ou les conducteurs proches, toutes les 4 s / 6 s. Les erreurs ne
     * sont affichées que hors course.
     */
    private suspend fun pollLoop() {
        var first = true
        while (true) {
            try {
                if (first) {
                    // Cleared before resumeRide runs, so a failed resume is not retried on later
                    // rounds.
                    first = false
                    resumeRide()
                }
                if (activeRide != null) refreshRide() else refreshNearby()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (activeRide == null) {
                    showCount(getString(R.string.client_error_short), R.color.sicos_red, e.message)
                }
            } catch (e: Exception) {
                if (activeRide == null) {
                    showCount(getString(R.string.client_error_short), R.color.sicos_red, getString(R.string.error_generic))
                }
            }
            // The interval is picked after the round, so a ride started during it already gets the
            // 4 s pace.
            delay(if (activeRide != null) 4_000L else 6_000L)
        }
    }

    /** Charge les conducteurs proches dans le rayon choisi. */
    private suspend fun refreshNearby() {
        val (lat, lng) = searchLatLng()
        val list = Api.nearby(lat, lng, radiusKm.toDouble())
        // A ride may have started while the request was suspended; the stale list is then dropped
        // without touching the map or the rows.
        if (activeRide != null) return // une course a commencé entre-temps
        nearby = list
        driverLayer.render(list)
        renderDriverList(list)

        val free = list.count { it.orderable }
        when {
            // Sans position GPS, on le signale.
            myPoint == null -> showCount(
                getString(R.string.client_no_gps_short),
                R.color.sicos_grey,
                getString(R.string.client_no_gps_hint),
            )
            // Reached only with a GPS fix; without one the no-GPS message wins even when drivers
            // were found around the map center or the default center.
            free == 0 -> showCount(
                getString(R.string.client_none_short),
                R.color.sicos_grey,
                getString(R.string.client_none_hint),
            )
            else -> showCount(resources.getQuantityString(R.plurals.client_free, free, free), R.color.sicos_green)
        }
    }

    /** Tap sur une pastille → même feuille de commande que la liste. */
    private fun onDriverTapped(driverId: Int) {
        // A driver id unknown to the marker layer is ignored without any message.
        val d = driverLayer.get(driverId) ?: return
        when {
            activeRide != null -> toast(getString(R.string.client_has_ride))
            !d.hasEngin -> AlertDialog.Builder(this)
                .setTitle(R.string.client_no_engin_title)
                .setMessage(getString(R.string.client_driver_no_engin, d.name))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            d.busy -> toast(getString(R.string.client_driver_busy))
            else -> showOrderSheet(d)
        }
    }

    companion object
}
