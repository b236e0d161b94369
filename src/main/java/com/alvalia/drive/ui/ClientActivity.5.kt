package com.alvalia.drive.ui

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.FareQuote
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.PlaceAutocomplete
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import android.view.View

@SuppressLint("MissingPermission")
class ClientActivity : AppCompatActivity() {

    private lateinit var b: ActivityClientBinding
    private lateinit var session: Session
    private var gmap: GoogleMap? = null
    private var myPoint: Pair<Double, Double>? = null
    private var myMarker: com.google.android.gms.maps.model.Marker? = null
    private var rideMarker: com.google.android.gms.maps.model.Marker? = null
    private var problemLastOpenMs: Long = 0
    private var financePrefillDone = false
    private var gonePrefillDone = false

    private var activeRide: ClientRide? = null
    private var availableTypes: Set<String> = setOf("MOTO", "TAXI")

    private val permLauncher = registerLocationPermissions { refreshAvailability() }

    private val phoneImporter = PhoneImporter(this) { applyPickedContact(it) }


    private fun orderSheetConfirm(sheet: SheetOrderBinding, pickupAc: PlaceAutocomplete, destAc: PlaceAutocomplete, advised: Ref.ObjectRef<Int?>, extra: Ref.IntRef, d: NearbyDriver, dialog: BottomSheetDialog, free: List<NearbyDriver>, view: View) {
        val phone = Format.cleanPhone(sheet.etPhone.text?.toString().orEmpty())
        if (!Format.isValidPhone(phone)) {
            sheet.tvOrderError.setText(getString(R.string.err_phone)); sheet.tvOrderError.setVisibility(View.VISIBLE); return
        }
        val name = sheet.etName.text?.toString().orEmpty().trim()
        // Saved before the request, so they persist even if the order fails.
        session.clientName = name; session.clientPhone = phone
        val serviceType = when (sheet.chipService.getCheckedChipId()) {
            // No checked chip, or an unknown one, falls back to COURSE.
            R.id.chip_colis -> "COLIS"; R.id.chip_livraison -> "LIVRAISON"; R.id.chip_autre -> "AUTRE"; else -> "COURSE"
        }
        val pickupLabel = sheet.etPickup.text?.toString().orEmpty().trim()
        val destLabel = sheet.etDest.text?.toString().orEmpty().trim()
        val note = sheet.etNote.text?.toString().orEmpty().trim()
        val pickupPlace = pickupAc.picked
        // With no GPS fix, the coordinates of the picked pickup place are used. Otherwise
        // searchLatLng() supplies them, and only the typed label describes the pickup.
        val (pLat, pLng) =
            if (myPoint == null && pickupPlace != null) (pickupPlace.lat to pickupPlace.lng)
            else searchLatLng()
        val dPlace = destAc.picked
        // Offre facultative : tarif conseillé plus le supplément choisi (null = tarif conseillé).
        val clientOffer = advised.element?.let { adv ->
            if (extra.element > 0) adv + extra.element else null
        }
        // Disabled while the request runs to block a second submission. Every failure path below
        // re-enables it, and success dismisses the sheet.
        sheet.btnOrder.isEnabled = false
        sheet.tvOrderError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val res = Api.startMoto(
                    session.clientUid, name, phone, d.driverUid, serviceType,
                    pLat, pLng, pickupLabel, destLabel, note,
                    dPlace?.lat, dPlace?.lng, dPlace?.address, clientOffer
                )
                // Success needs both ok and a positive rideId. If rideStatus returns null, the
                // sheet still closes but no ride is set.
                if (res.ok && res.rideId > 0) { dialog.dismiss(); Api.rideStatus(session.clientUid, res.rideId)?.let { setRide(it) } }
                else {
                    // Diffusion d'urgence si aucune correspondance n'a été trouvée.
                    if (res.error == Api.ERR_NO_MATCH) {
                        // Broadcast is attempted only on ERR_NO_MATCH, without the chosen driver
                        // or the client offer. If it also fails, the first call's error is shown,
                        // not the broadcast's.
                        val bc = Api.broadcastRide(session.clientUid, name, phone, serviceType, pLat, pLng, pickupLabel, destLabel, note, dPlace?.lat, dPlace?.lng, dPlace?.address)
                        if (bc.ok && bc.rideId > 0) {
                            dialog.dismiss(); Api.rideStatus(session.clientUid, bc.rideId)?.let { setRide(it) }
                            toast(getString(R.string.order_broadcasted)); return@launch
                        }
                    }
                    sheet.tvOrderError.setText(Api.errorMessage(res.error))
                    sheet.tvOrderError.setVisibility(View.VISIBLE)
                    sheet.btnOrder.setEnabled(true)
                    orderSheetReload(sheet, extra, free)
                }
            } catch (e: Exception) {
                crash("CLIENT", "startMoto", e)
                sheet.tvOrderError.setText(Api.errorMessage("network")); sheet.tvOrderError.setVisibility(View.VISIBLE); sheet.btnOrder.setEnabled(true)
            }
        }
    }

    /** Types de véhicule proposés au client, restreints aux catégories disponibles. */
    private fun SheetOrderBinding.setupVehicleChips(types: Set<String>) {
        chipVehMoto.visibility = if ("MOTO" in types) View.VISIBLE else View.GONE
        chipVehTaxi.visibility = if ("TAXI" in types) View.VISIBLE else View.GONE
        // MOTO wins when both types are offered. With neither, both chips are hidden and
        // chip_veh_any is checked.
        chipVehicle.check(
            when {
                "MOTO" in types -> R.id.chip_veh_moto
                "TAXI" in types -> R.id.chip_veh_taxi
                else -> R.id.chip_veh_any
            }
        )
    }

    fun renderFare(q: FareQuote?): String {
        q ?: return getString(R.string.order_price_none)
        val core = getString(
            if (q.estimated) R.string.order_price_estimated else R.string.order_price,
            Format.fcfa(q.fareXaf), Format.distanceM(q.distanceM)
        )
        return if (q.night) "$core ${getString(R.string.order_price_night)}" else core
    }

    private fun fillPickupHere(sheet: SheetOrderBinding, ac: PlaceAutocomplete) {
        val p = myPoint ?: run { toast(getString(R.string.order_here_no_gps)); return }
        sheet.tilPickup.helperText = getString(R.string.order_here_searching)
        lifecycleScope.launch {
            val lat = p.first; val lng = p.second
            // If geocoding returns null, raw coordinates with five decimals are used.
            // String.format follows the default locale, so a French device gives "4,05110,
            // 9,76790".
            val label = Api.geocode(session.clientUid, lat, lng) ?: "%.5f, %.5f".format(lat, lng)
            ac.setPick(PlaceAutocomplete.Prediction("", label), lat, lng)
            sheet.tilPickup.helperText = getString(R.string.order_using_map)
        }
    }

    private suspend fun resumeRide() {
        val r = Api.rideStatus(session.clientUid, session.activeRideId)
        // A ride that is missing or no longer active clears the stored id so it is not resumed
        // again.
        if (r != null && r.isActive) setRide(r) else session.activeRideId = 0
    }

    private suspend fun refreshRide() {
        val ride = activeRide ?: return
        val s = Api.rideStatus(session.clientUid, ride.rideId)
        // A null status also ends the ride, and endRide receives null.
        if (s != null && s.isActive) setRide(s) else endRide(s)
    }

}
