package com.alvalia.drive.ui

import com.google.android.material.chip.ChipGroup
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.PlaceAutocomplete
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Forwards chip selection changes to ClientActivity.handleOrderChipChecked, passing the stored
 * values in the handler's own parameter order.
 */
class ClientActivityLambda43(
    val pickupRef: Ref.ObjectRef<Job?>,
    val pickupAutocomplete: PlaceAutocomplete,
    val sheet: SheetOrderBinding,
    val activity: ClientActivity,
    val destinationRef: Ref.ObjectRef<Int?>,
    val destinationAutocomplete: PlaceAutocomplete,
    val pickupIndex: Ref.IntRef,
    val destinationIndex: Ref.IntRef,
    val driver: NearbyDriver?,
    val selectedIndex: Ref.IntRef,
    val drivers: List<NearbyDriver>
) : ChipGroup.OnCheckedStateChangeListener {
    /**
     * The Ref holders are shared objects, so index and ref values the handler writes persist into
     * later chip changes.
     */
    override fun onCheckedChanged(group: ChipGroup, checkedIds: List<Int>) = ClientActivity.handleOrderChipChecked(
        pickupRef,
        pickupAutocomplete,
        sheet,
        activity,
        destinationRef,
        destinationAutocomplete,
        pickupIndex,
        destinationIndex,
        driver,
        selectedIndex,
        drivers,
        group,
        checkedIds
    )
}
