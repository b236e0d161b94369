package com.alvalia.drive.ui

import android.os.SystemClock
import android.view.View
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.util.DriverVoice
import com.alvalia.drive.util.Format
import java.util.concurrent.CancellationException

// loadRoute's coroutine body. Fetches the route from `from` to `to` and draws
// it on the map; when `firstTime` is set it also frames the map around the
// route and announces its summary once.
//
// `key` identifies the ride the request was made for: if the ride on screen
// changed while the request was in flight, the response is dropped.
suspend fun loadRouteBody(
    token: String, from: Pair<Double, Double>, to: Pair<Double, Double>,
    activity: DriverActivity, key: String, firstTime: Boolean, ride: DriverRide,
) {
    try {
        val r = Api.route(token, from.first, from.second, to.first, to.second)
        // Apply only if the ride is still the one on screen.
        val current = activity.currentRide
        // A stale response returns here without touching state; the finally block still re-enables
        // the button and restores its label.
        if (current == null || activity.rideKey(current) != key) return
        // The finally block checks routeKey against key, so setting it marks this route as drawn
        // and keeps the guide label.
        activity.routeKey = key
        activity.routeFrom = from
        // elapsedRealtime is monotonic, so the route's age is unaffected by wall-clock changes.
        activity.routeAtMs = SystemClock.elapsedRealtime()
        activity.map?.setRoute(r.points)
        activity.binding.tvRideRoute.text = activity.getString(
            R.string.driver_route_info,
            Format.distanceM(r.distanceM), Format.duration(r.durationS))
        activity.binding.tvRideRoute.visibility = View.VISIBLE
        activity.binding.tvRouteCredit.visibility = View.VISIBLE
        activity.binding.btnRideNavigate.text = activity.getString(R.string.driver_route_guide)
        if (firstTime) {
            // Frame the whole route and announce its summary once.
            activity.fitRoute(r.points)
            DriverVoice.onRoute(r.distanceM, r.durationS)
        }
    } catch (e: CancellationException) {
        throw e // keep structured concurrency: never swallow cancellation
    } catch (e: java.lang.Exception) {
        // Only report the failure when firstTime is set.
        if (firstTime) {
            // Only ApiException messages are shown; any other failure gets just the generic text.
            val msg = (e as? ApiException)?.message
            activity.toast((if (msg == null) "" else "$msg. ") + activity.getString(R.string.driver_route_failed))
            // Fall back to plain navigation.
            activity.navigate(ride)
        }
    } finally {
        // Runs on success, failure, cancellation and the stale return, so the button never stays
        // disabled.
        activity.binding.btnRideNavigate.isEnabled = true
        if (activity.routeKey != key) {
            // No route is drawn for this key: restore the button label.
            activity.binding.btnRideNavigate.text = activity.getString(R.string.driver_navigate)
        }
    }
}
