package com.alvalia.drive.ui

// Coroutine body that runs the activity's reminder loop.
suspend fun runReminderLoop(activity: DriverActivity) {
    // Runs in the caller's coroutine; returns only when reminderLoop returns or throws.
    activity.reminderLoop()
}
