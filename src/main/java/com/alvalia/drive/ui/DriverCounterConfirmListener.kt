/*
 * Forwards clicks to DriverActivity.counterConfirm, passing the values captured at construction
 * plus the clicked view.
 */
package com.alvalia.drive.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alvalia.drive.databinding.DialogCounterBinding
import kotlin.jvm.internal.Ref

// Click listener for the counter dialog; the body lives in DriverActivity.
class DriverCounterConfirmListener(
    private val counter: Ref.IntRef,
    private val step: Int,
    private val min: Int,
    private val binding: DialogCounterBinding,
    private val max: Int,
    private val dialog: AlertDialog,
    private val activity: DriverActivity,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // counter is a shared Ref.IntRef box, so the handler sees its latest value, not one frozen
        // at construction.
        DriverActivity.counterConfirm(counter, step, min, binding, max, dialog, activity, view)
    }
}
