package com.alvalia.drive.ui

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.alvalia.drive.R
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.SicosMap
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.max
import kotlinx.coroutines.launch

class ClientActivity : AppCompatActivity() {

    companion object {
        /** Selectable search-radius presets (km). */
        private val RADII = setOf(1, 2, 5, 10, 20, 50)
    }

    private lateinit var session: Session
    private lateinit var binding: ActivityClientBinding

    private var radiusKm = 5

    private var map: SicosMap? = null

    private var passedBottomInset = 0
    private var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    private fun showRadiusMenu() {
        val popup = PopupMenu(this, binding.btnRadius)
        // Item ids are the km values, which lets setRadius and findItem use them directly.
        RADII.sorted().forEachIndexed { i, km ->
            popup.menu.add(0, km, i, radiusLabel(km))
        }
        // radio (single-check) group so only one radius is ever selected
        popup.menu.setGroupCheckable(0, true, true)
        popup.menu.findItem(radiusKm)?.isChecked = true
        popup.setOnMenuItemClickListener { item ->
            setRadius(item.itemId)
            true
        }
        popup.show()
    }

    private fun setRadius(km: Int) {
        // Ignores any id that is not a preset.
        if (km !in RADII) return
        if (km == radiusKm) {
            // re-fit only; no change
            showRadius()
            return
        }
        radiusKm = km
        renderRadius()
        showRadius()
        session.setRadiusKm(km)
        lifecycleScope.launch {
            try {
                refreshNearby()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // refresh failures are ignored; the radius change itself stands
            }
        }
    }

    private fun showCount(text: String, colorRes: Int, hint: String? = null) {
        binding.tvCount.text = text
        binding.dotStatus.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
        binding.tvHint.text = hint ?: ""
        binding.tvHint.visibility = if (hint.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The top card is full-width; cap it to a max so it doesn't stretch on wide screens. */
    private fun capTopBarWidth() {
        val overlay = binding.overlay
        fun apply() {
            val lp = binding.cardTop.layoutParams as FrameLayout.LayoutParams
            val maxPx = (440 * resources.displayMetrics.density).toInt()
            val available = overlay.width - overlay.paddingLeft - overlay.paddingRight -
                lp.marginStart - lp.marginEnd
            // Only reassigns the params when the width differs, avoiding a repeated relayout.
            if (available > maxPx && lp.width != maxPx) {
                lp.width = maxPx
                lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                binding.cardTop.layoutParams = lp
            }
        }
        if (overlay.isLaidOut && !overlay.isLayoutRequested) apply()
        else overlay.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, oR: Int, ob: Int) {
                // Runs once; the listener detaches itself before applying.
                v.removeOnLayoutChangeListener(this); apply()
            }
        })
    }

    private fun showRadius() {
        val (lat, lng) = searchLatLng()
        // One degree of latitude is taken as about 111 km.
        val dLat = radiusKm / 111.0
        // Longitude degrees shrink with cos(lat); the 0.05 floor keeps the divisor nonzero near
        // the poles. At lat 60 with 5 km, dLat ≈ 0.045 and dLng ≈ 0.090.
        val dLng = radiusKm / (111.0 * max(0.05, cos(Math.toRadians(lat))))
        val sw = lat - dLat to lng - dLng
        val ne = lat + dLat to lng + dLng
        val m = (16 * resources.displayMetrics.density).toInt()
        // Clear the top status card AND the bottom results sheet, so the whole radius square
        // fits in the visible map and its edges aren't hidden behind either. Position-agnostic:
        // measure against the map’s top in window coords, so it works regardless of layout.
        val mapTop = IntArray(2).also { binding.map.getLocationInWindow(it) }.let { it[1] }
        val cardBottom = IntArray(2).also { binding.cardTop.getLocationInWindow(it) }.let { it[1] } +
            binding.cardTop.height
        // Top padding is how far the card's bottom reaches into the map, plus a margin. It is zero
        // when the card does not overlap the map.
        val sidePad = max(0, cardBottom - mapTop + m)
        // The bottom padding never drops below four margins, even when the sheet is hidden.
        map?.showWhole(listOf(sw, ne), sidePad, max(m * 4, sheetVisibleHeight() + m))
    }

    private fun setupDriversSheet() {
        val b = BottomSheetBehavior.from(binding.sheetDrivers)
        sheetBehavior = b
        // The behavior adds no gesture inset of its own, because the insets listener below adds it
        // to the peek instead.
        b.isGestureInsetBottomIgnored = true
        b.state = BottomSheetBehavior.STATE_COLLAPSED
        val basePeek = resources.getDimensionPixelSize(R.dimen.sheet_peek)

        // Absorb the gesture-nav bar into the sheet AND widen the peek by it, so the rest state
        // shows exactly a fixed “just drag up” number (not a number + the whole drawer).
        ViewCompat.setOnApplyWindowInsetsListener(binding.sheetDrivers) { v, insets ->
            passedBottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, passedBottomInset)
            b.peekHeight = basePeek + passedBottomInset
            followSheet()
            insets
        }
        // Forces a dispatch, so the listener runs even if insets were already applied.
        ViewCompat.requestApplyInsets(binding.sheetDrivers)

        b.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) { followSheet() }
            override fun onSlide(bottomSheet: View, slideOffset: Float) { followSheet() }
        })
        binding.sheetDrivers.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> followSheet() }
    }

    /** Visible sheet height measured from the app's bottom edge (NAV-bar inclusive). */
    private fun sheetVisibleHeight(): Int {
        val s = binding.sheetDrivers
        // Before the first layout the root height is 0, so the sheet counts as not visible.
        if (s.visibility != View.VISIBLE || binding.root.height == 0) return 0
        return (binding.root.height - s.top).coerceAtLeast(0)
    }

    /** Lift the bottom bar above the visible part of the sheet, minus the nav-bar inset,
     *  never more than 60% of the root height. */
    private fun followSheet() {
        // The nav-bar inset is subtracted because the sheet's bottom padding already absorbs it.
        val live = (sheetVisibleHeight() - passedBottomInset).coerceAtLeast(0).toFloat()
        val cap = binding.root.height * 0.60f
        binding.bottomBar.translationY = -minOf(live, cap)
    }

    /** Show/hide the drivers sheet; collapse it again when shown. */
    private fun showDriversSheet(show: Boolean) {
        binding.sheetDrivers.visibility = if (show) View.VISIBLE else View.GONE
        // Each show starts from the collapsed state.
        if (show) sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        followSheet()
    }

}
