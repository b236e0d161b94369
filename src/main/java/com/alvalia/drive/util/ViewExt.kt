package com.alvalia.drive.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Make [this] view respect the system insets (status bar top, gesture/nav bar bottom, and the
 * camera "notch"/cutout) by applying them as padding on top of the view's own padding. Without
 * this, content sits under the device's system bars on edge-to-edge screens.
 */
fun View.applySystemBarsPadding(top: Boolean = true, bottom: Boolean = true) {
    // Base padding is captured once, so repeated inset dispatches replace the added inset instead
    // of stacking it.
    val baseLeft = paddingLeft
    val baseTop = paddingTop
    val baseRight = paddingRight
    val baseBottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        v.setPadding(
            baseLeft + bars.left,
            baseTop + if (top) bars.top else 0,
            baseRight + bars.right,
            baseBottom + if (bottom) bars.bottom else 0,
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Asks for a fresh dispatch so the listener runs even if insets were already delivered.
    ViewCompat.requestApplyInsets(this)
}
