package com.alvalia.drive.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.PlaceAutocomplete
import kotlin.jvm.internal.Ref

/**
 * Forwards the confirm click to ClientActivity.handleOrderConfirmClick. Unlike the chip listener,
 * it carries the sheet dialog and only the pickup ref and index.
 */
class ClientActivityLambda46(
    val sheet: SheetOrderBinding,
    val activity: ClientActivity,
    val pickupAutocomplete: PlaceAutocomplete,
    val destinationAutocomplete: PlaceAutocomplete,
    val pickupRef: Ref.ObjectRef<Int?>,
    val pickupIndex: Ref.IntRef,
    val driver: NearbyDriver?,
    val sheetDialog: BottomSheetDialog,
    val drivers: List<NearbyDriver>
) : View.OnClickListener {
    override fun onClick(view: View) = ClientActivity.handleOrderConfirmClick(
        sheet,
        activity,
        pickupAutocomplete,
        destinationAutocomplete,
        pickupRef,
        pickupIndex,
        driver,
        sheetDialog,
        drivers,
        view
    )
}
