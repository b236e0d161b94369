package com.alvalia.drive.ui

import com.alvalia.drive.data.Api
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.util.OfflineNotice

// logout's coroutine body: best-effort server logout, then clears the local
// driver session and returns to the welcome screen.
suspend fun logoutBody(activity: DriverActivity, token: String?) {
    // Best-effort: a failed server logout still clears the local session.
    try { token?.let { Api.logout(it) } } catch (e: Exception) { /* safe to ignore */ }
    // Local state is cleared whether or not the server call succeeded; navigation runs last, after
    // all state is reset.
    activity.session.clearDriver()
    activity.session.role = ""
    OfflineNotice.cancel(activity)
    DriverState.reset()
    activity.goToWelcome()
}
