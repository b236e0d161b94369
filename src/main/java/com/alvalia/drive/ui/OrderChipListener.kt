/*
 * Turns chip selection changes on the order sheet into a call to
 * ClientActivity.handleOrderChipChecked. Each call passes all the state captured at construction,
 * in the same order, followed by the group and the checked ids.
 */
package com.alvalia.drive.ui

import com.google.android.material.chip.ChipGroup
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.PlaceAutocomplete
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * fareJob, advised, pickupFee, pickupM and extra are mutable Ref holders, so the handler can
 * replace their contents. driver may be null, and free is forwarded unchanged on every call.
 */
class OrderChipListener(
    val fareJob: Ref.ObjectRef<Job?>,
    val pickupAutocomplete: PlaceAutocomplete,
    val sheet: SheetOrderBinding,
    val activity: ClientActivity,
    val advised: Ref.ObjectRef<Int?>,
    val destinationAutocomplete: PlaceAutocomplete,
    val pickupFee: Ref.IntRef,
    val pickupM: Ref.IntRef,
    val driver: NearbyDriver?,
    val extra: Ref.IntRef,
    val free: List<NearbyDriver>
) : ChipGroup.OnCheckedStateChangeListener {
    /**
     * The Ref holders are shared objects, so values the handler writes persist into
     * later chip changes.
     */
    override fun onCheckedChanged(group: ChipGroup, checkedIds: List<Int>) = ClientActivity.handleOrderChipChecked(
        fareJob,
        pickupAutocomplete,
        sheet,
        activity,
        advised,
        destinationAutocomplete,
        pickupFee,
        pickupM,
        driver,
        extra,
        free,
        group,
        checkedIds
    )
}
