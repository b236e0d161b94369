/*
 * Fills the pickup field with address suggestions for a coordinate pair. It falls back to a fixed
 * string when the lookup returns nothing or throws.
 */
package com.alvalia.drive.ui

import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.PlaceAutocomplete
import java.util.concurrent.CancellationException

internal suspend fun ClientActivity.fillPickupHere(point: Pair<Double, Double>, autocomplete: PlaceAutocomplete, activity: ClientActivity, sheet: SheetOrderBinding) {
    try {
        val list = Api.here(point.first, point.second)
        if (list.isEmpty()) {
            autocomplete.fillText(activity.getString(R.string.order_here_fallback))
        } else {
            autocomplete.fill(list)
        }
    } catch (e: CancellationException) {
        // Rethrown so the coroutine still stops, because the generic catch below would otherwise
        // swallow cancellation.
        throw e
    } catch (e: Exception) {
        autocomplete.fillText(activity.getString(R.string.order_here_fallback))
    } finally {
        // Runs on every path, including cancellation, so the suggestion hint is always set.
        sheet.tilPickup.helperText = activity.getString(R.string.order_suggest_hint)
    }
}
