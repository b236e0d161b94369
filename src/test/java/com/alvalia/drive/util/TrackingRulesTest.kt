/*
 * Tests the pure decision classes used by the driver screen. These are PositionSearch (when a
 * position search ends or counts as slow), Heading and HeadingTracker (bearings, which side a
 * marker faces, jitter filtering), OfflineReminder (when to remind the driver they are offline)
 * and AutoOpen (when to bring the app forward). Every class takes the time or the state as
 * arguments, so each case is a plain sequence of calls on one instance.
 */
package com.alvalia.drive.util

import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.data.DriverState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure decision classes behind the driver screen: position search, headings, reminder, auto-open. */
class TrackingRulesTest {
    @Test
    fun positionSearchEndsOnSyncErrorOrLossOfOnline() {
        val p = PositionSearch()
        // A fresh search is inactive: nothing ends and nothing is slow.
        assertFalse(p.onState(true, 10, "x")); assertFalse(p.isSlow(Long.MAX_VALUE))   // nothing running

        p.start(0)
        assertTrue(p.active)                                            // 0 is reserved for "none"
        // Offline with no sync and no error is not an end while the search has never seen online.
        assertFalse(p.onState(false, 0, null))                          // offline, never online: keep waiting

        p.start(1000)
        // onState(online, lastSync, error): a sync before the start time and an empty error are
        // ignored.
        assertFalse(p.onState(false, 999, ""))                          // older sync, empty error
        // A sync at or after the start ends the search and reports true once.
        assertTrue(p.onState(false, 1000, null))                        // sync at the start counts
        assertFalse(p.active); assertFalse(p.onState(false, 5000, null)) // reported once

        // Any non-empty error ends the search at once.
        p.start(1000); assertTrue(p.onState(false, 0, "GPS coupé"))

        p.start(1000)
        assertFalse(p.onState(true, 0, null))
        assertTrue(p.onState(false, 0, null))                           // went offline after online

        p.start(1000); p.onState(true, 0, null)
        p.start(2000)                                                   // a new search forgets it
        assertFalse(p.onState(false, 0, null))

        p.start(1000)
        // The search is slow from 25 000 ms after its start (1000 + 25 000 = 26 000). slowAfterMs
        // overrides that: 1500 − 1000 = 500. cancel() ends it.
        assertFalse(p.isSlow(25_999)); assertTrue(p.isSlow(26_000)); assertTrue(p.isSlow(1500, slowAfterMs = 500))
        p.cancel(); assertFalse(p.isSlow(99_999))
    }

    @Test
    fun headingGeometry() {
        // Bearings are degrees clockwise from north, in 0..360.
        assertEquals(0.0, Heading.bearing(0.0, 0.0, 1.0, 0.0), 1e-9)
        assertEquals(90.0, Heading.bearing(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(180.0, Heading.bearing(0.0, 0.0, -1.0, 0.0), 1e-9)
        assertEquals(270.0, Heading.bearing(0.0, 0.0, 0.0, -1.0), 1e-9)
        // Same great-circle distance as Spoken.meters, before rounding.
        assertEquals(111_194.9, Heading.distanceM(0.0, 9.0, 1.0, 9.0), 0.1)

        // The bearing is taken relative to the map's own bearing: 90 faces right and 270 faces
        // left. 0 on a map turned to 90 is relative 270, so left.
        assertFalse(Heading.facingLeft(90.0, 0.0, previous = true))
        assertTrue(Heading.facingLeft(270.0, 0.0, previous = false))
        assertTrue(Heading.facingLeft(0.0, 90.0, previous = false))     // north on a map turned east
        // Near north / south, unknown or NaN: the previous side is kept.
        for (b in listOf(5.0, 10.0, 175.0, 185.0, 355.0)) {
            // Within 10° of north or south, bounds included, the side does not change. At 10.5 it
            // is decided again.
            assertTrue("$b", Heading.facingLeft(b, 0.0, previous = true)); assertFalse("$b", Heading.facingLeft(b, 0.0, previous = false))
        }
        assertFalse(Heading.facingLeft(10.5, 0.0, previous = true))
        // An unknown or NaN bearing keeps the previous side.
        assertTrue(Heading.facingLeft(null, 0.0, previous = true)); assertTrue(Heading.facingLeft(Double.NaN, 0.0, previous = true))

        // The turn is the shortest angle between the two bearings, compared with the threshold
        // inclusively: 355 → 5 is 10 and counts, 355 → 4 is 9 and does not.
        assertTrue(Heading.mapTurned(355.0, 5.0, 10.0))                 // shortest way across north
        assertFalse(Heading.mapTurned(355.0, 4.0, 10.0))
        assertTrue(Heading.mapTurned(0.0, 180.0, 90.0))
    }

    @Test
    fun headingTrackerHysteresis() {
        val t = HeadingTracker()
        // On first sight there is no earlier point, so with no usable hint there is no bearing
        // yet.
        assertNull(t.update(1, 4.0, 9.7, Double.NaN))                   // NaN hint = no hint
        assertEquals(45.0, t.update(1, 4.0, 9.7, 45.0)!!, 0.0)           // hint fills an unknown bearing
        // A known bearing ignores the hint, and a move this small keeps it.
        assertEquals(45.0, t.update(1, 4.00005, 9.7, 200.0)!!, 0.0)      // ~6 m: kept, hint ignored
        assertEquals(45.0, t.update(1, 4.0001, 9.7)!!, 0.0)              // ~11 m from the kept point
        // Distance is measured from the kept point, not the last update. At ~17 m from 4.0 the
        // bearing is recomputed, and that point becomes the new anchor.
        assertEquals(0.0, t.update(1, 4.00015, 9.7)!!, 1e-6)             // drift adds up to ~17 m: north
        // 0.0002° of longitude at 4° N ≈ 22 m due east of the new anchor.
        assertEquals(90.0, t.update(1, 4.00015, 9.7002)!!, 0.1)          // ~22 m east
        assertEquals(120.0, t.update(2, 4.0, 9.0, 120.0)!!, 0.0)
        // Ride 1 is dropped, so its next update counts as first sight again.
        t.retainOnly(listOf(2))
        assertNull(t.bearing(1)); assertEquals(120.0, t.bearing(2)!!, 0.0)
        assertNull(t.update(1, 4.0, 9.7))                               // forgotten: first sight again
    }

    @Test
    fun offlineReminderEveryThreeMinutesOfOffline() {
        val every = OfflineReminder.EVERY_MS
        val r = OfflineReminder()
        // due() alone is false until update() has recorded an offline start.
        assertFalse(r.due(every, offline = true, searching = false))    // never seen offline
        r.update(0, offline = true, searching = false)
        // Further offline updates keep the first start time.
        r.update(60_000, offline = true, searching = false)             // still counted from 0
        assertFalse(r.due(every - 1, offline = true, searching = false))
        assertTrue(r.due(every, offline = true, searching = false))
        assertFalse(r.due(every, offline = false, searching = false))
        assertFalse(r.due(every, offline = true, searching = true))
        // shown() moves the next reminder one full interval after the time it was shown.
        r.shown(every)
        assertFalse(r.due(2 * every - 1, offline = true, searching = false))
        assertTrue(r.due(2 * every, offline = true, searching = false))

        // Going online (or searching) restarts the count, whatever was shown before.
        r.update(10 * every, offline = false, searching = false)
        // The online update cleared the start, so due() stays false until an offline update starts
        // the count again.
        assertFalse(r.due(20 * every, offline = true, searching = false))
        r.update(20 * every, offline = true, searching = false)
        assertFalse(r.due(21 * every - 1, offline = true, searching = false))
        assertTrue(r.due(21 * every, offline = true, searching = false))
        r.update(21 * every, offline = true, searching = true)
        r.update(21 * every + 1, offline = true, searching = false)
        // The search at 21·every cleared the count, which restarted at 21·every + 1, so at
        // 22·every one interval is not yet complete.
        assertFalse(r.due(22 * every, offline = true, searching = false))
    }

    @Test
    fun autoOpenOnlyForAPendingRideWhileHidden() {
        val pending = DriverRide(1, "pending", "Course", null, null, 4.0, 9.7, null, null, null, null, null)
        val s = DriverState.State(online = true, rides = listOf(pending.copy(rideId = 2, status = "accepted"), pending))
        // Opens only when enabled, permitted, the app is hidden, the driver is online and some
        // ride is pending. The accepted ride beside it does not matter.
        assertTrue(AutoOpen.shouldOpen(enabled = true, permitted = true, appVisible = false, state = s))
        assertFalse(AutoOpen.shouldOpen(false, true, false, s))
        assertFalse(AutoOpen.shouldOpen(true, false, false, s))
        assertFalse(AutoOpen.shouldOpen(true, true, true, s))
        assertFalse(AutoOpen.shouldOpen(true, true, false, s.copy(online = false)))
        // A started ride alone is not pending, so nothing opens.
        assertFalse(AutoOpen.shouldOpen(true, true, false, s.copy(rides = listOf(pending.copy(status = "started")))))
    }
}
