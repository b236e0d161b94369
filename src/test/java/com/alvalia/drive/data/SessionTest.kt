/*
 * Checks Session on Robolectric, so the test application's real SharedPreferences back it. Most
 * reads go through a fresh Session(ctx), which shows that values were stored and are not just held
 * in one instance. The tests cover the driver login state, the vehicle update, the client uid, the
 * last destination and the satellite config.
 */
package com.alvalia.drive.data

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Makes a new instance on each call, so it reads only what was stored.
     */
    private fun session() = Session(ctx)
    /**
     * has_engin is false here so the vehicle test can see it change to true.
     */
    private val profile = JSONObject().put("id", 7).put("name", "Ali").put("vehicle_type", "MOTO").put("has_engin", false).toString()

    @Test
    fun loginStateAndClearDriver() {
        val s = session()
        // The profile is saved, but an empty token still counts as logged out.
        s.saveDriver("", profile, pwdPending = false)
        assertFalse("empty token counts as logged out", s.isDriverLoggedIn)

        s.role = Session.ROLE_DRIVER
        s.saveDriver("tok", profile, pwdPending = true)
        s.wantOnline = true
        assertTrue(session().isDriverLoggedIn); assertTrue(session().pwdPending); assertEquals(7, session().driver!!.id)

        // clearDriver drops the token, the profile, pwdPending and wantOnline, but keeps the role.
        s.clearDriver()
        val after = session()
        assertFalse(after.isDriverLoggedIn); assertNull(after.token); assertNull(after.driver)
        assertFalse(after.pwdPending); assertFalse(after.wantOnline)
        assertEquals(Session.ROLE_DRIVER, after.role)
    }

    @Test
    fun updateDriverVehicleRewritesOnlyTheVehicle() {
        val s = session()
        // With no stored profile, the update does not create one.
        s.updateDriverVehicle("AUTO", true)
        assertNull("no stored profile stays none", s.driver)

        s.saveDriver("tok", profile, pwdPending = false)
        // Only vehicle_type and has_engin change; id and name stay.
        s.updateDriverVehicle("AUTO", true)
        session().driver!!.let {
            assertEquals("AUTO", it.vehicleType); assertTrue(it.hasEngin)
            assertEquals(7, it.id); assertEquals("Ali", it.name)
        }

        // An unreadable stored profile reads as null and is left as it is.
        s.saveDriver("tok", "{broken", pwdPending = false)
        // The corrupt JSON is left in place, and the token alone keeps the driver logged in.
        s.updateDriverVehicle("AUTO", true)
        assertNull(s.driver)
        assertTrue(s.isDriverLoggedIn)
    }

    @Test
    fun clientUidIsStableAndNeverEmpty() {
        val uid = session().clientUid
        assertTrue(uid.isNotEmpty())
        assertEquals(uid, session().clientUid)
        // Writes an empty uid straight into the preferences to check that an empty uid counts as
        // missing.
        ctx.getSharedPreferences("sicos_drive", Context.MODE_PRIVATE).edit().putString("client_uid", "").commit()
        val fresh = session().clientUid
        // The empty value is replaced by a new uid, which then stays the same across instances.
        assertTrue(fresh.isNotEmpty()); assertNotEquals(uid, fresh)
        assertEquals(fresh, session().clientUid)
    }

    @Test
    fun lastDestRoundTrip() {
        val s = session()
        s.lastDest = PlaceSuggestion("Marché", "detail", 4.05, 9.7, 120)
        session().lastDest!!.let { assertEquals("Marché", it.name); assertEquals(4.05, it.lat, 0.0); assertEquals(9.7, it.lng, 0.0) }

        // A blank name makes the whole destination read back as null.
        s.lastDest = PlaceSuggestion("  ", null, 4.0, 9.0, null)
        assertNull("blank name is no destination", session().lastDest)

        // Coordinates are stored only as a pair of numbers.
        s.lastDest = PlaceSuggestion("Gare", null, Double.NaN, 9.0, null)
        // One NaN coordinate makes both coordinates read back as NaN; the name is kept.
        session().lastDest!!.let { assertEquals("Gare", it.name); assertTrue(it.lat.isNaN() && it.lng.isNaN()) }

        s.lastDest = null
        assertNull(session().lastDest)
    }

    @Test
    fun satelliteConfigRoundTrip() {
        val s = session()
        val cfg = SatelliteConfig("https://t.example/{z}/{x}/{y}.jpg", 512, "© Sat")
        s.satelliteConfig = cfg
        // Equality after the reload covers the url, the tile size and the attribution.
        assertEquals(cfg, session().satelliteConfig)
        s.satelliteConfig = null
        assertNull(session().satelliteConfig)
    }
}
