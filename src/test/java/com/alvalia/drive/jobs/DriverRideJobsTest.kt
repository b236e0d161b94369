/*
 * Tests jobs 7 to 12, the driver at work, by driving the app from its launcher through DriverSteps
 * and JobRig and checking each result both on screen and on StubServer. The rig rule starts and
 * resets the stub server before every test, then the @Before step resets the app's singletons, and
 * @After destroys any location service a test started. Most ride tests go online, have a client
 * post a request, then call move so the app sends a fresh position after the request exists. Waits
 * idle the main looper, so the app's timers advance with them.
 */
package com.alvalia.drive.jobs

import android.app.NotificationManager
import android.content.Intent
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alvalia.drive.R
import com.alvalia.drive.data.Session
import com.alvalia.drive.ui.DriverActivity
import com.google.android.material.chip.ChipGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Jobs 7–12 of JOBS.md: the driver at work, from the launcher, against StubServer. */
@RunWith(RobolectricTestRunner::class)
class DriverRideJobsTest {
    @get:Rule val rig = JobRig()
    /**
     * Shares the rig, so its taps, waits and service act on the same application and looper as the
     * test.
     */
    private val d = DriverSteps(rig)

    /**
     * Resets DriverState and the Voice fields and grants notifications, so no state from an
     * earlier test in the same sandbox leaks in.
     */
    @Before fun fresh() = d.freshProcess()
    /**
     * Jobs 11 and 12 never go online, so service stays null; runCatching keeps a failing destroy
     * from hiding the test's own result.
     */
    @After fun end() { runCatching { d.service?.destroy() } }

    /** Logged in from the launcher as Jean, online at (lat, lng). */
    private fun online(lat: Double = 3.8650, lng: Double = 11.5150): DriverActivity =
        (d.login() as DriverActivity).also { d.goOnline(it, lat, lng) }

    /**
     * Reads the ride as the client who asked for it; uid must be the same one passed to d.request.
     */
    private fun status(uid: String, ride: JSONObject) = d.ride(uid, ride.getLong("ride_id")).getString("status")

    /**
     * Polls the server in 50 ms looper steps for up to 20 s of real time, so the app's timers and
     * replies run while it waits.
     */
    private fun waitStatus(uid: String, ride: JSONObject, want: String) =
        rig.waitFor("ride $want on the server") { status(uid, ride) == want }

    /**
     * pickPopup calls the menu's click listener directly, so the item needs no visible view.
     */
    private fun menu(drv: DriverActivity, item: String) { rig.tap(drv, "Menu"); rig.pickPopup(item) }

    /**
     * The request arrives while the screen is in the background, so the notification, the spoken
     * text and the self-opened screen are checked inside away.
     */
    @Test fun job7_requestShowsCardNotifiesSpeaksAndOpensTheScreen() {
        // Lets the app start its own screen from the background, which the sicos_auto_open extra
        // below confirms.
        ShadowSettings.setCanDrawOverlays(true)
        val drv = online(3.8878, 11.5094) // Carrefour Bastos: the pickup is beyond the free approach
        val nm = shadowOf(rig.app.getSystemService(NotificationManager::class.java))
        lateinit var ride: JSONObject
        // The activity is paused and stopped here, and restarted and resumed after the block.
        rig.away(drv) {
            ride = d.request("client-7")
            d.move(3.8877, 11.5094)
            assertTrue(nm.allNotifications.any { it.channelId == "sicos_rides_v2" && it.extras.getCharSequence("android.title") == "Nouvelle demande de course" })
            val fee = ride.getInt("pickup_fee_xaf")
            assertTrue(fee > 0)
            // The first call to spoken reports the engine ready, so queued sentences can be spoken
            // on a later poll.
            rig.waitFor("the request spoken") {
                d.spoken().any { it.startsWith("Nouvelle demande de course. Départ : Poste Centrale.") && it.contains("supplément de $fee francs") }
            }
            rig.waitFor("the screen opened by itself") { shadowOf(rig.app).peekNextStartedActivity() != null }
            // Read from the application's shadow, not the activity's, since the start does not
            // come from the stopped activity.
            val open = shadowOf(rig.app).nextStartedActivity
            assertEquals(DriverActivity::class.java.name, open.component?.className)
            assertTrue(open.getBooleanExtra("sicos_auto_open", false))
        }
        val shown = d.shown(drv)
        for (line in listOf("Nouvelle demande · Course", "Client : Ali", "Départ : Poste Centrale", "Destination : Marché Mokolo",
            "Total : ${d.fcfa(ride.getInt("total_xaf"))}", "Accepter · ${d.fcfa(ride.getInt("total_xaf"))}")) {
            assertTrue("card shows \"$line\" in $shown", shown.contains(line))
        }
        // Lines with a distance or countdown are matched by prefix or regex; \+? accepts the
        // approach fee with or without a plus sign.
        assertTrue(shown.any { it.startsWith("Tarif : ${d.fcfa(ride.getInt("fare_xaf"))} · trajet ") })
        assertTrue(shown.any { it.matches(Regex("Client à .+ · approche \\+?${d.fcfa(ride.getInt("pickup_fee_xaf"))}")) })
        assertTrue(shown.any { it.matches(Regex("Répondez dans \\d+ s")) })
    }

    @Test fun job8_counterAcceptStartCompleteRefuseCancelReachTheServer() {
        val drv = online()
        val a = d.request("client-8a")
        d.move(3.8651, 11.5151)
        rig.tap(drv, "Autre prix")
        val dlg = rig.waitDialog("Proposer un autre prix") as AlertDialog
        // Worked example: with a fare of 1500, min is 1600, chip 2 gives 1800 and "+100" makes
        // 1900, that is min + 300.
        val min = a.getInt("fare_xaf") + 100
        dlg.findViewById<ChipGroup>(R.id.group_counter_chips)!!.getChildAt(2).performClick() // min + 200
        rig.tap(dlg, "+100")
        val send = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        // Thin and no-break spaces are made plain, as fcfa does, so the label compares with "1 900
        // FCFA".
        assertEquals("Proposer ${d.fcfa(min + 300)}", send.text.toString().replace('\u202F', ' ').replace('\u00A0', ' '))
        send.performClick(); rig.idle()
        rig.waitFor("counter-offer on the server") { d.ride("client-8a", a.getLong("ride_id")).optString("counter_state") == "waiting" }
        assertEquals(min + 300, d.ride("client-8a", a.getLong("ride_id")).getInt("counter_xaf"))
        rig.waitFor("counter line") { d.shown(drv).any { it.startsWith("Prix proposé : ${d.fcfa(min + 300)} · réponse du client attendue") } }
        rig.tap(drv, "Accepter"); waitStatus("client-8a", a, "accepted")
        rig.waitFor("accepted card") { d.shown(drv).contains("Acceptée · Course") }
        rig.tap(drv, "Démarrer la course"); waitStatus("client-8a", a, "started")
        rig.waitFor("started card") { d.shown(drv).contains("En course · Course") }
        rig.tap(drv, "Terminer la course"); waitStatus("client-8a", a, "completed")
        // The ride card is hidden once the completed ride is cleared.
        rig.waitFor("card gone") { !drv.findViewById<View>(R.id.card_ride)!!.isShown }

        // A new client uid for each ride keeps its status separate on the server.
        val b = d.request("client-8b")
        d.move(3.8652, 11.5152)
        rig.tap(drv, "Refuser"); waitStatus("client-8b", b, "refused")

        val c = d.request("client-8c")
        d.move(3.8653, 11.5153)
        rig.tap(drv, "Accepter"); waitStatus("client-8c", c, "accepted")
        // Waits for the accepted card's "Annuler" button before tapping it.
        rig.waitFor("accepted card") { d.shown(drv).contains("Annuler") }
        rig.tap(drv, "Annuler"); waitStatus("client-8c", c, "cancelled")
    }

    @Test fun job9_routeInfoSpokenRefreshedThenMapAppAndCall() {
        val drv = online()
        d.request("client-9")
        d.move(3.8651, 11.5151)
        rig.tap(drv, "Accepter")
        rig.waitFor("accepted card") { d.shown(drv).contains("Itinéraire") && d.shown(drv).contains("Acceptée · Course") }
        rig.tap(drv, "Itinéraire")
        // Matches a route summary such as "1,2 km · 5 min".
        val route = Regex(".+ (m|km) · \\d+ min")
        rig.waitFor("route drawn") { d.shown(drv).contains("Guidage") && d.shown(drv).any { it.matches(route) } }
        val first = d.shown(drv).first { it.matches(route) }
        rig.waitFor("route summary spoken") { d.spoken().any { it.startsWith("Trajet de ") } }
        // 30 s later and 300 m nearer: the route is fetched again.
        rig.idle(30_000)
        d.move(3.8630, 11.5170)
        // Passes only if the new summary differs from the first one.
        rig.waitFor("route refreshed") { d.shown(drv).any { it.matches(route) && it != first } }
        rig.tap(drv, "Guidage")
        val maps = shadowOf(drv).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The map intent points at the pickup, which d.request sets to HOME.
        assertEquals("geo:3.8606,11.5186?q=3.8606,11.5186", maps.dataString)
        rig.tap(drv, "Appeler")
        val call = shadowOf(drv).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        // The number dialled is the client_phone sent by d.request.
        assertEquals("tel:690111222", call.dataString)
    }

    @Test fun job10_othersAroundAreDrawnRefreshedAndNamedOnTap() {
        val drv = online(3.8603, 11.5110) // about 100 m from Paul (seed 3.8598, 11.5101)
        val map = drv.findViewById<View>(R.id.map)!!
        // Lets the app's 10 s poll for nearby drivers run once.
        rig.idle(10_000)
        // Tapping is retried in the wait, since the marker may not be drawn on the first poll.
        rig.waitFor("Paul on the map") { rig.tapMap(map, 3.8598, 11.5101); rig.toast() == "Paul · Moto · N° C-027" }
        // Paul moves; within the next 10 s poll his marker follows.
        val paul = rig.driverToken("690000002", "222222")
        rig.post("update_position", JSONObject().put("token", paul).put("lat", 3.8612).put("lng", 11.5122).put("online", 1))
        // The toast text will be the same before and after the move, so a rise in the toast count
        // is what shows the new tap hit.
        val count = ShadowToast.shownToastCount()
        rig.idle(10_000)
        // settle does not move the clock, so Paul's marker must have moved in the one poll run by
        // idle(10_000) above.
        d.settle("Paul at his new place") { rig.tapMap(map, 3.8612, 11.5122); ShadowToast.shownToastCount() > count }
        assertEquals("Paul · Moto · N° C-027", rig.toast())
    }

    /**
     * Needs only a login; the listing does not depend on being online.
     */
    @Test fun job11_workListingReadToggledOnTheServerAndContact() {
        val drv = d.login() as DriverActivity
        menu(drv, "Annonce de travail")
        val dlg = rig.waitDialog("Annonce de travail")
        rig.waitFor("listing read") { d.shown(dlg).contains("Jean Mballa") }
        assertTrue(d.shown(dlg).contains("Vous n'êtes pas dans la liste"))
        rig.tap(dlg, "Apparaître dans la liste")
        rig.waitFor("listing saved") { rig.toast() == "Annonce publiée" }
        assertTrue(d.shown(dlg).contains("Vous êtes dans la liste"))
        val token = Session(rig.app).token
        // Checks the server's view with the session's own token.
        assertTrue(rig.post("work_optin", JSONObject().put("token", token)).getBoolean("listed"))
        rig.tap(dlg, "Une question ? Écrire à SICOS sur WhatsApp")
        val chat = shadowOf(drv).nextStartedActivity
        assertTrue(chat.dataString!!.startsWith("https://wa.me/237600000000?text="))
    }

    @Test fun job12_alertChecklistFixesTestBatteryAutoOpenAndVoice() {
        val drv = d.login() as DriverActivity
        menu(drv, "Couper la voix")
        assertEquals("Voix désactivée", rig.toast())
        menu(drv, "Vérifier les alertes")
        val checks = rig.waitDialog("Alertes de course") as AlertDialog
        // Only shown views are searched, so the list is scrolled to make its last row's view
        // exist.
        checks.listView.setSelection(checks.listView.count - 1); rig.idle() // scrolled to the last row
        rig.tap(checks, "✗ Annonces vocales coupées. Touchez pour les activer")
        assertEquals("Voix activée", rig.toast())
        menu(drv, "Vérifier les alertes")
        rig.tap(rig.waitDialog("Alertes de course"), "Tester les alertes")
        assertEquals("Test en cours : vous devez entendre la voix et sentir la vibration.", rig.toast())
        // The alert test must start the default vibrator.
        assertTrue(shadowOf(rig.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating)
        menu(drv, "Batterie")
        rig.tap(rig.waitDialog("Économie de batterie"), "Autoriser")
        val battery = shadowOf(drv).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.alvalia.drive", battery.dataString)
        menu(drv, "Activer l'ouverture automatique")
        rig.tap(rig.waitDialog("Ouverture automatique"), "Autoriser")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(drv).nextStartedActivity.action)
        // Plays the person granting the overlay permission in settings; the menu then offers to
        // turn auto-open off.
        ShadowSettings.setCanDrawOverlays(true)
        menu(drv, "Désactiver l'ouverture automatique")
        assertEquals("Ouverture automatique désactivée", rig.toast())
        // With the permission already held, turning auto-open back on gives only a toast, with no
        // dialog.
        menu(drv, "Activer l'ouverture automatique")
        assertEquals("Ouverture automatique activée", rig.toast())
    }
}
