package com.alvalia.drive.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import coil.transform.CircleCropTransformation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alvalia.drive.R
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.PlaceAutocomplete
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    private lateinit var session: Session
    private var myPoint: Pair<Double, Double>? = null
    private var radiusKm = 5
    private var nearby: List<NearbyDriver> = emptyList()

    /** @param driver d'où vient l'intention de commander (ou null : commande automatique). */
    private fun showOrderSheet(driver: NearbyDriver?) {
        val sheet = SheetOrderBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheet.root)
        // The sheet opens fully, and because the collapsed state is skipped, dragging it down
        // hides it directly.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        // Chauffeurs commandables, le plus proche d'abord.
        val free = nearby.filter { it.orderable }.sortedBy { it.distanceM }

        if (driver != null) {
            sheet.tvDriverName.text = getString(R.string.order_title, driver.name)
            sheet.tvDriverMeta.text = getString(R.string.order_meta, driver.vehicle, driver.court)
            sheet.tvDriverDistance.text =
                getString(R.string.order_distance, Format.distanceM(driver.distanceM))
            driver.photo?.let { sheet.imgDriver.load(it) {
                crossfade(true)
                placeholder(R.drawable.ic_person)
                error(R.drawable.ic_person)
                transformations(CircleCropTransformation())
            } }
            Voice.say("Commander à ${driver.name}, ${driver.vehicle.lowercase()}, numéro ${driver.court}, à ${Spoken.distance(driver.distanceM)}. Indiquez où vous êtes, puis votre destination.")
        } else {
            // Commande automatique : le libre le plus proche reçoit la demande.
            sheet.imgDriver.setImageResource(R.drawable.moto_online)
            sheet.tvDriverName.setText(R.string.order_auto_title)
            sheet.tvDriverMeta.text = getString(R.string.order_auto_meta, free.size, radiusKm)
            sheet.tvDriverDistance.text =
                free.firstOrNull()?.let { getString(R.string.order_auto_nearest, Format.distanceM(it.distanceM)) }
                    ?: getString(R.string.order_auto_none)
            // Plusieurs types de véhicule autour : le passager précise le sien.
            val vehicles = free.map { it.vehicleType }.toSet()
            if (vehicles.size > 1) {
                sheet.chipVehicle.isVisible = true
                setupVehicleChips(sheet, vehicles)
            }
            Voice.say("Commander une course. Le conducteur libre le plus proche recevra votre demande. Indiquez où vous êtes, puis votre destination.")
        }
        // Service par défaut : la course.
        sheet.chipService.check(R.id.chip_course)
        sheet.etName.setText(session.clientName ?: "")
        sheet.etPhone.setText(session.clientPhone ?: "")

        // Saisie de lieu : l'adresse est proposée au fil de la frappe,
        // autour du point de recherche.
        val pickupAc = PlaceAutocomplete(sheet.etPickup, lifecycleScope) { searchLatLng() }
        val destAc = PlaceAutocomplete(sheet.etDest, lifecycleScope) { searchLatLng() }
        // Le prix conseillé (null = pas encore estimé) et le montant
        // additionnel proposé au conducteur.
        var advised: Int? = null
        var extra = 0
        // Supplément d'approche et distance jusqu'au départ retenu.
        var pickupFee = 0
        var pickupM = 0

        // Véhicule voulu : celui du conducteur visé, le seul type présent, ou le choix du passager.
        fun wantedVehicle(): String? = when {
            driver != null -> driver.vehicleType
            // The chips stay hidden when free drivers share at most one type, so that single type
            // is used; with no free driver this gives null.
            !sheet.chipVehicle.isVisible -> free.map { it.vehicleType }.distinct().singleOrNull()
            else -> when (sheet.chipVehicle.checkedChipId) {
                R.id.chip_veh_moto -> "MOTO"
                R.id.chip_veh_taxi -> "TAXI"
                else -> null
            }
        }

        // Composante départ : supplément d'approche et total avec l'offre.
        fun renderTotal() {
            // Without an approach fee, both the pickup line and the total stay hidden, even when
            // an advised price is known.
            if (pickupFee <= 0) {
                sheet.tvOrderPickup.isVisible = false
                sheet.tvOrderTotal.isVisible = false
                return
            }
            sheet.tvOrderPickup.text = getString(
                if (driver == null) R.string.order_supp_auto else R.string.order_supp,
                Format.distanceM(pickupM), Format.fcfa(pickupFee),
            )
            sheet.tvOrderPickup.isVisible = true
            val adv = advised
            if (adv != null) {
                sheet.tvOrderTotal.text = getString(
                    R.string.order_total, Format.fcfa(adv + extra + pickupFee),
                    Format.fcfa(adv + extra), Format.fcfa(pickupFee),
                )
                sheet.tvOrderTotal.isVisible = true
            } else sheet.tvOrderTotal.isVisible = false
        }

        fun renderOffer() {
            val adv = advised
            if (adv == null) {
                sheet.rowOffer.isVisible = false
                sheet.tvOfferHint.isVisible = false
                renderTotal()
                return
            }
            val maxOffer = adv * 3
            // The offer is capped at three times the advised price, so extra stays within [0, 2 ×
            // advised]. For example, advised 1500 allows extra up to 3000. An advised price of
            // zero or less forces extra to 0.
            extra = extra.coerceIn(0, max(0, maxOffer - adv))
            sheet.rowOffer.isVisible = true
            sheet.tvOfferHint.isVisible = true
            sheet.tvOffer.text = if (extra == 0) getString(R.string.order_offer_same, Format.fcfa(adv))
                else getString(R.string.order_offer_more, Format.fcfa(adv + extra), Format.fcfa(extra))
            sheet.btnOfferMinus.isEnabled = extra > 0
            // Plus is enabled only while one more 100 step stays within the cap. With advised
            // 1500, extra 2900 still allows it (4600 > 4500 is not reached), but extra 3000 does
            // not.
            sheet.btnOfferPlus.isEnabled = adv + extra + 100 <= maxOffer
            renderTotal()
        }

        var fareJob: Job? = null
        fun refreshFare() {
            // The previous estimate is cancelled so that a slower earlier response cannot
            // overwrite the fields for newer inputs.
            fareJob?.cancel()
            val dest = destAc.picked
            if (dest == null) {
                // Pas de destination qualifiée : aucun chiffre approximatif.
                sheet.tvOrderPrice.text = getString(R.string.order_price_need_dest)
                advised = null
                renderOffer()
            } else {
                sheet.tvOrderPrice.text = getString(R.string.order_price_loading)
            }
            // Sans signal, l'estimation part du mieux connu : le lieu de départ choisi.
            val pp = pickupAc.picked
            // The chosen pickup replaces the search point only when our own position is unknown.
            val (slat, slng) = if (myPoint == null && pp != null) pp.lat to pp.lng else searchLatLng()
            fareJob = lifecycleScope.launch {
                runCatching {
                    checkNotNull(dest)
                    val estimate = NetVet.estimate(this@ClientActivity, slat, slng, dest.lat, dest.lng,
                        wantedVehicle())
                    advised = estimate.priceFcfa
                    pickupM = estimate.driverToPickupM
                    // The pickup fee combines the approach cost and the detour cost.
                    pickupFee = estimate.approachFcfa + estimate.detourFcfa
                    sheet.tvOrderPrice.text =
                        getString(R.string.order_price, Format.fcfa(estimate.priceFcfa), Format.distanceM(estimate.distanceM))
                    renderOffer()
                }.onFailure {
                    sheet.tvOrderPrice.text = getString(R.string.order_price_unknown)
                    sheet.rowOffer.isVisible = false
                    sheet.tvOfferHint.isVisible = false
                }
            }
        }

        // Offre : pas de 100 FCFA au-dessus du prix conseillé, dans les deux sens.
        sheet.btnOfferMinus.setOnClickListener { extra = max(0, extra - 100); renderOffer() }
        sheet.btnOfferPlus.setOnClickListener { extra += 100; renderOffer() }
        // Destination, départ ou véhicule choisi → nouvelle estimation du tarif.
        pickupAc.setOnPickedChange { refreshFare() }
        destAc.setOnPickedChange { refreshFare() }
        sheet.chipVehicle.setOnCheckedStateChangeListener { _, _ -> refreshFare() }

        // Dernière destination : pré-remplie avec le dernier supplément proposé.
        session.lastDest?.let { last ->
            extra = session.lastExtra
            // Coordonnées connues : on pose directement le point.
            if (last.lat.isNaN().not() && last.lng.isNaN().not()) destAc.fill(listOf(last))
            else destAc.fillText(last.name) // avec le nom suffit
        }

        // À la fermeture : arrêt des recherches et de l'estimation en cours.
        dialog.setOnDismissListener { pickupAc.cancel(); destAc.cancel(); fareJob?.cancel() }
        // Icône de fin du champ départ : position actuelle.
        sheet.tilPickup.setEndIconOnClickListener { fillPickupHere(sheet, pickupAc) }

        sheet.btnOrder.setOnClickListener {
            // Price, extra and vehicle are read when the button is clicked. The advised price is
            // still null if no estimate has succeeded.
            submitOrder(sheet, pickupAc, destAc, advised, extra, driver, dialog, wantedVehicle())
        }
        // The first estimate runs after the listeners and the prefill are in place, so a restored
        // destination is priced as well.
        refreshFare()
        dialog.show()
    }
}
