package com.alvalia.drive.ui

// Coroutine body that runs the activity's nearby loop.
suspend fun runNearbyLoop(activity: DriverActivity) {
    // Runs in the caller's coroutine; returns only when nearbyLoop returns or throws.
    activity.nearbyLoop()
}
