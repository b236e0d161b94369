/*
 * Forwards clicks to DriverActivity.counterAdjust; unlike the confirm listener it also carries
 * initial, and each instance fixes one step value.
 */
package com.alvalia.drive.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alvalia.drive.databinding.DialogCounterBinding
import kotlin.jvm.internal.Ref

// Click listener for the counter dialog; the body lives in DriverActivity.
class DriverCounterStepListener(
    private val counter: Ref.IntRef,
    private val step: Int,
    private val binding: DialogCounterBinding,
    private val min: Int,
    private val max: Int,
    private val initial: Int,
    private val dialog: AlertDialog,
    private val activity: DriverActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Listeners built over the same Ref.IntRef share one counter box, so each sees changes
        // made through any of the others.
        DriverActivity.counterAdjust(counter, step, binding, min, max, initial, dialog, activity, view)
    }
}
