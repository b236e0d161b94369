/*
 * Sends a ride request built from the order sheet, then stores the destination and bid extra in
 * the session, closes the sheet, speaks a confirmation and passes the returned ride to setRide. On
 * failure the sheet stays open and shows an error. The order button is re-enabled in every case.
 */
package com.alvalia.drive.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.PlaceSuggestion
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice
import kotlin.jvm.internal.Ref

internal suspend fun ClientActivity.requestOrder(
    name: String, phone: String, driver: NearbyDriver?, service: String, note: String?,
    dest: PlaceSuggestion?, pickupLabel: String, destLabel: String, pLat: Double, pLng: Double,
    offer: Int?, bidExtra: Ref.IntRef, sheet: SheetOrderBinding, sheetDlg: BottomSheetDialog,
    freeDrivers: List<NearbyDriver>,
) {
    try {
        val ride = Api.requestRide(session.clientUid, name, phone, driver?.id,
            service, pLat, pLng, pickupLabel, destLabel, note.orEmpty(),
            dest?.lat, dest?.lng,
            // Sans conducteur choisi : on envoie le rayon de recherche et le type
            // de véhicule voulu. Conducteur choisi (driver != null) : rien.
            radiusKm = if (driver == null) radiusKm else null,
            vehicleType = if (driver == null)
                ClientActivity.wantedVehicle(driver, sheet, freeDrivers) else null,
            offerXaf = offer,
        )
        // A blank label with no chosen place stores null. A typed label is wrapped as a suggestion
        // with NaN coordinates.
        session.lastDest = dest ?: destLabel.takeIf { it.isNotBlank() }?.let {
            PlaceSuggestion(it, null, Double.NaN, Double.NaN, null)
        }
        // The bid extra is remembered only when an offer was sent, otherwise 0.
        session.lastExtra = if (offer != null) bidExtra.element else 0
        sheetDlg.dismiss()
        val who = ride.driver
        // Supplément d'approche annoncé au client.
        val extras = buildString {
            // With a fee of 0 the extras string stays empty, so no supplement sentence is spoken.
            if (ride.pickupFeeXaf > 0) append(" Supplément conducteur éloigné : ${ride.pickupFeeXaf} francs.")
        }
        val msg = if (driver != null) {
            "Demande envoyée à ${driver.name}.$extras Attendez sa réponse."
        } else {
            // The distance in kilometres becomes metres for speech, so 1.25 gives 1250. A null
            // distance drops the clause.
            val dist = ride.driverDistanceKm
                ?.let { ", à ${Spoken.distance((it * 1000).toInt())}" }.orEmpty()
            "Demande envoyée à ${who.name}, le conducteur libre le plus proche$dist." +
                "$extras Attendez sa réponse."
        }
        Voice.say(msg)
        setRide(ride)
    } catch (e: ApiException) {
        // The API's own message is shown. Any other exception gets the generic text.
        sheet.tvOrderError.text = e.message
        sheet.tvOrderError.visibility = View.VISIBLE
    } catch (e: Exception) {
        sheet.tvOrderError.text = getString(R.string.error_generic)
        sheet.tvOrderError.visibility = View.VISIBLE
    } finally {
        sheet.btnOrder.isEnabled = true
    }
}
