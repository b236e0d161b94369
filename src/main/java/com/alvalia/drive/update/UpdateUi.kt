/*
 * Keeps one update dialog on the resumed AppCompat activity and redraws it whenever UpdateManager
 * reports a change or an activity resumes. install points UpdateManager.onChange at refresh and
 * registers the lifecycle callbacks, so activities resumed before install are never picked up as
 * host. Resume sets host, lets UpdateManager check and refreshes; pause of that host tears the
 * dialog down. refresh decides whether a dialog should exist, build creates its views once per
 * dialog, and bind rewrites every text, progress value and button from UpdateManager's phase,
 * error and byte counters.
 */
package com.alvalia.drive.update

import android.app.Activity
import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.alvalia.drive.R
import com.alvalia.drive.update.UpdateManager.Phase

/**
 * Shows update offers. Attaches to whichever AppCompat activity is
 * currently in the foreground.
 */
object UpdateUi : Application.ActivityLifecycleCallbacks {

    /**
     * The activity last resumed and not yet paused; while it is null, refresh does nothing.
     */
    private var host: AppCompatActivity? = null
    private var dialog: AlertDialog? = null
    /**
     * These three views live inside dialog so bind can update them directly; they are set in build
     * and cleared together with dialog in dismiss.
     */
    private var notesView: TextView? = null
    private var progressView: ProgressBar? = null
    private var statusView: TextView? = null

    fun install(app: Application) {
        Updater.cleanup(app)
        // Assignment replaces any earlier onChange handler, so only refresh receives changes.
        UpdateManager.onChange = { refresh() }
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !is AppCompatActivity) return
        host = activity
        UpdateManager.onResume(activity)
        // Check for updates on every foregrounding, with the default options.
        UpdateManager.check(activity)
        // Shows an already known offer at once instead of waiting for check to report a change.
        refresh()
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check, so pausing some other activity never removes the current host's dialog.
        if (activity === host) {
            dismiss()
            host = null
        }
    }

    private fun dismiss() {
        // Fields are cleared before dismissing, so a later refresh builds a new dialog even if
        // dismiss throws; any exception from it is ignored.
        val d = dialog
        dialog = null
        notesView = null
        progressView = null
        statusView = null
        try {
            d?.dismiss()
        } catch (_: Exception) {
        }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun refresh() {
        val a = host ?: return
        val offer = UpdateManager.offer
        // No dialog while there is no offer, the host is going away, or the offer is snoozed.
        if (offer == null || a.isFinishing || a.isDestroyed ||
            UpdateManager.isSnoozed(offer)
        ) {
            dismiss()
            return
        }
        // Views are built once per dialog, but bind runs on every refresh.
        if (dialog == null) build(a, offer)
        bind(offer)
    }

    /**
     * Converts dp to pixels, truncating; for example 24 dp at density 2.0 gives 48 px.
     */
    private fun dp(a: Activity, v: Int): Int =
        (v * a.resources.displayMetrics.density).toInt()

    private fun build(a: AppCompatActivity, offer: AppUpdate) {
        val pad = dp(a, 24)

        // Notes + progress bar + status, stacked in one content view.
        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(a, 8), pad, 0)
        }
        val notes = TextView(a).apply { textSize = 15f }
        content.addView(
            ScrollView(a).apply {
                addView(notes)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            },
        )
        val bar = ProgressBar(
            a, null, android.R.attr.progressBarStyleHorizontal,
        ).apply {
            // The bar works in whole percent, matching what UpdateLogic.percent supplies.
            max = 100
            progressTintList = ColorStateList.valueOf(
                a.getColor(R.color.sicos_green),
            )
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 14)
            }
        }
        val status = TextView(a).apply {
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 8)
            }
        }
        content.addView(bar)
        content.addView(status)

        val d = MaterialAlertDialogBuilder(a)
            .setTitle(a.getString(R.string.update_title))
            .setView(content)
            .setCancelable(!offer.required)
            .setPositiveButton(R.string.update_download, null) // wired below
            .setNegativeButton(R.string.update_later, null)
            .create()
        d.setCanceledOnTouchOutside(false)
        // Back on an optional offer counts as Later; required offers are not cancelable.
        d.setOnCancelListener { UpdateManager.later() }
        d.show()

        // Positive button acts on the current phase when clicked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Wired after show because getButton needs a shown dialog, and a direct click listener
            // keeps the dialog open, so one dialog follows the offer through every phase.
            when (UpdateManager.phase) {
                Phase.OFFER -> UpdateManager.download(a)
                Phase.READY -> UpdateManager.install(a)
                Phase.ALLOW -> UpdateManager.openAllowSettings(a)
                Phase.DOWNLOADING -> Unit
            }
        }
        // Negative: "later" normally; while downloading it cancels instead.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            if (UpdateManager.phase == Phase.DOWNLOADING) {
                UpdateManager.cancelDownload()
            } else {
                UpdateManager.later()
            }
        }

        // Stored only once shown and wired, so refresh sees a complete dialog.
        dialog = d
        notesView = notes
        progressView = bar
        statusView = status
    }

    private fun bind(offer: AppUpdate) {
        val d = dialog ?: return
        val a = host ?: return
        val phase = UpdateManager.phase

        // For example: version line, " · " and the size when it is known, a blank line, then the
        // notes or a fallback text when the notes are blank.
        notesView?.text = buildString {
            append(
                a.getString(R.string.update_version, offer.versionName),
            )
            if (offer.size > 0) {
                append(" · ").append(UpdateLogic.sizeText(offer.size))
            }
            append("\n\n")
            append(
                offer.notes.ifBlank {
                    a.getString(R.string.update_no_notes)
                },
            )
        }

        val bar = progressView
        val status = statusView
        val err = UpdateManager.error
        if (phase == Phase.DOWNLOADING) {
            bar?.visibility = View.VISIBLE
            bar?.progress = UpdateLogic.percent(
                UpdateManager.done, UpdateManager.total,
            )
            status?.text = UpdateLogic.progressText(
                UpdateManager.done, UpdateManager.total,
            )
            status?.setTextColor(a.getColor(R.color.sicos_navy))
        } else {
            bar?.visibility = View.GONE
            status?.text = when {
                // An error takes priority over the phase hints, then required offers get their own
                // hint.
                err != null -> err
                phase == Phase.ALLOW -> a.getString(R.string.update_allow_hint)
                phase == Phase.READY -> a.getString(R.string.update_ready_hint)
                offer.required -> a.getString(R.string.update_required_hint)
                else -> ""
            }
            // An empty status line is hidden, so no blank gap is left under the notes.
            status?.visibility = if (status?.text.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
            status?.setTextColor(
                if (err != null) {
                    a.getColor(R.color.sicos_red)
                } else {
                    Color.DKGRAY
                },
            )
        }
        // The else branch may have hidden the status line earlier, so it is shown again during a
        // download.
        if (phase == Phase.DOWNLOADING) status?.visibility = View.VISIBLE

        // An offer that turns required while its dialog is open stops being cancelable too.
        d.setCancelable(!offer.required)
        val btnPositive = d.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = d.getButton(AlertDialog.BUTTON_NEGATIVE)
        // While downloading, the positive button only shows progress and cannot be pressed.
        btnPositive.isEnabled = phase != Phase.DOWNLOADING
        btnPositive.text = when (phase) {
            // After an error in the OFFER phase the label reads Retry, but a click still starts
            // download.
            Phase.OFFER -> a.getString(
                if (err != null) R.string.update_retry else R.string.update_download,
            )
            Phase.READY -> a.getString(R.string.update_install)
            Phase.ALLOW -> a.getString(R.string.update_allow)
            Phase.DOWNLOADING -> a.getString(R.string.update_downloading)
        }
        if (phase == Phase.DOWNLOADING) {
            btnNegative.visibility = View.VISIBLE
            btnNegative.text = a.getString(R.string.update_cancel)
        } else {
            // Required offers get no Later button, yet a running download can always be cancelled.
            btnNegative.visibility = if (offer.required) View.GONE else View.VISIBLE
            btnNegative.text = a.getString(R.string.update_later)
        }
    }
}
