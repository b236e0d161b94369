package com.alvalia.drive.ui

import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.util.DriverVoice
import com.alvalia.drive.util.Notif

/**
 * Posts an action then reconciles state. When the error carries a fresh
 * rides list, we adopt it and toast the reason.
 */
internal suspend fun DriverActivity.performRideAction(
    token: String,
    ride: DriverRide,
    action: String,
    priceXaf: Int?,
) {
    try {
        val rides = Api.rideAction(token, ride.rideId, action, priceXaf)
        // Voice feedback and the state update happen only after the server accepts the action.
        DriverVoice.onAction(action, ride)
        DriverState.update { it.copy(rides = rides) }
        // Every action except "counter" clears the ride's notification.
        if (action != "counter") Notif.cancelRide(this@performRideAction, ride.rideId)
    } catch (e: ApiException) {
        // An AUTH error ends the session; any other API error shows the server's message.
        if (e.code == "AUTH") return handleSessionExpired()
        toast(e.message ?: getString(R.string.error_generic))
        // A failed action can still carry the server's current rides; adopt them when present,
        // otherwise keep local state.
        e.json?.optJSONArray("rides")?.let { fresh ->
            DriverState.update { it.copy(rides = DriverRide.listFrom(fresh)) }
        }
    } catch (_: Exception) {
        toast(getString(R.string.error_generic))
    } finally {
        // Cleared on every outcome so a failed call never leaves later actions blocked.
        actionInProgress = false
    }
}
