/*
 * Launches three child coroutines in the caller's scope: one toasts the time of each new poll, one
 * copies each perimeter value into Zone, and one runs observeDriverState for the activity.
 */
package com.alvalia.drive.ui

import com.alvalia.drive.R
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.util.Zone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** repeatOnLifecycle block body of DriverActivity.onCreate: starts three collectors. */
internal suspend fun CoroutineScope.collectDriverFlows(activity: DriverActivity) {
            launch {
                // drop(1) skips the first emitted value, so only later polls toast, and a value of
                // 0 or below never toasts.
                DriverState.lastPollAtEpochMs.drop(1).collect { at ->
                    if (at > 0) {
                        // The "HH:mm" pattern yields 24-hour time, such as 14:05.
                        val stamp = android.text.format.DateFormat
                            .format("HH:mm", at).toString()
                        activity.toast("${activity.getString(R.string.stats_synced_at)} · $stamp")
                    }
                }
            }
            launch {
                DriverState.perimeter.collect { perimeter ->
                    Zone.setPerimeter(perimeter)
                }
            }
            launch {
                observeDriverState(activity)
            }
}
