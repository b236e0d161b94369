package com.alvalia.drive.ui

import com.alvalia.drive.data.Api
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.PlaceSuggestion
import com.alvalia.drive.databinding.SheetOrderBinding
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun ClientActivity.refreshFare(
    pLat: Double, pLng: Double,
    dest: PlaceSuggestion?,
    driver: NearbyDriver?,
    sheet: SheetOrderBinding,
    fare: Ref.ObjectRef<Int?>,
    pickupSupplement: Ref.IntRef,
    pickupRoadM: Ref.IntRef,
    freeDrivers: List<NearbyDriver>,
    bidExtra: Ref.IntRef,
) {
    // L'aperçu n'est qu'indicatif : s'il échoue, on continue sans devis.
    // L'annulation de la coroutine, elle, est relancée.
    val quote = try { Api.quote(
        pLat, pLng, dest?.lat, dest?.lng, driver?.id,
        // Avec un conducteur choisi, on n'envoie ni rayon ni type de véhicule.
        radiusKm = if (driver == null) radiusKm else null,
        vehicleType = if (driver == null) ClientActivity.wantedVehicle(driver, sheet, freeDrivers) else null,
    ) } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not taken for a failed quote.
        throw e
    } catch (_: Exception) { null }
    // Sans destination, on n'affiche pas d'estimation.
    if (dest != null) {
        // Without a destination, the price text and fare keep their previous values.
        sheet.tvOrderPrice.text = renderFare(quote?.fare)
        fare.element = quote?.fare?.fareXaf
    }
    // Supplément d'approche et distance routière du conducteur.
    pickupSupplement.element = quote?.pickup?.feeXaf ?: 0
    pickupRoadM.element = quote?.pickup?.roadM ?: 0
    // Rendered only after all three refs are updated.
    renderOffer(fare, sheet, bidExtra, pickupSupplement, driver, pickupRoadM)
}
