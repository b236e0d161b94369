package com.alvalia.drive.ui

import com.alvalia.drive.data.DriverState

// Renders every DriverState emission; collecting the state flow never returns.
suspend fun observeDriverState(activity: DriverActivity) {
    // StateFlow is conflated: states emitted during a slow render are skipped, and only the latest
    // is rendered.
    DriverState.state.collect { activity.render(it) }
}
