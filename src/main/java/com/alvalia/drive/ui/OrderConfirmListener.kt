package com.alvalia.drive.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.PlaceAutocomplete
import kotlin.jvm.internal.Ref

/**
 * Forwards the confirm click to ClientActivity.handleOrderConfirmClick. Unlike the chip listener,
 * it carries the sheet dialog and only the advised price and extra.
 */
class OrderConfirmListener(
    val sheet: SheetOrderBinding,
    val activity: ClientActivity,
    val pickupAutocomplete: PlaceAutocomplete,
    val destinationAutocomplete: PlaceAutocomplete,
    val advised: Ref.ObjectRef<Int?>,
    val extra: Ref.IntRef,
    val driver: NearbyDriver?,
    val sheetDialog: BottomSheetDialog,
    val free: List<NearbyDriver>
) : View.OnClickListener {
    override fun onClick(view: View) = ClientActivity.handleOrderConfirmClick(
        sheet,
        activity,
        pickupAutocomplete,
        destinationAutocomplete,
        advised,
        extra,
        driver,
        sheetDialog,
        free,
        view
    )
}
