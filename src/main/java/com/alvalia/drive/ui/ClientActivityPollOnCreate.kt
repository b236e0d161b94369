/*
 * Delegates to pollLoop and suspends the caller until that loop returns.
 */
package com.alvalia.drive.ui

internal suspend fun ClientActivity.pollOnCreate() {
    pollLoop()
}
