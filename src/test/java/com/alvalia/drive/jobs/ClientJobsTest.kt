/*
 * Runs the client side of the app through whole user journeys on Robolectric. The JobRig rule
 * supplies the app, calls to the stub server (post, get, driverToken) and UI helpers that tap,
 * find text, wait for dialogs and follow started activities. The helpers build on one another:
 * clientMap waits for the driver list, ordered sends a request through the order sheet, and
 * accepted has Jean accept it. Jean, the driver, acts only through direct server calls, never
 * through a screen.
 */
package com.alvalia.drive.jobs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.alvalia.drive.R
import com.alvalia.drive.data.Session
import com.alvalia.drive.ui.LoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Client jobs 13–23 of JOBS.md, each from the launcher against the stub server (device at Poste Centrale). */
@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {
    /**
     * Each test gets its own rig; every helper below goes through it.
     */
    @get:Rule val rig = JobRig()

    /**
     * Lazy, so Jean logs in only in tests that use him, once per test instance.
     */
    private val jean by lazy { rig.driverToken("690000001", "111111") }

    /** Jean's open rides as his app gets them (he stays online at his seed place). */
    private fun jeanRides() = rig.post("update_position", JSONObject().put("token", jean).put("lat", 3.8662).put("lng", 11.5172)
        .put("online", 1)).getJSONArray("rides")

    /**
     * Takes the first open ride; the tests expect only the ride they created.
     */
    private fun jeanRide() = jeanRides().getJSONObject(0)

    /**
     * putOpt leaves price_xaf out when price is null, so only the counter call sends it.
     */
    private fun jeanDoes(action: String, price: Int? = null) = rig.post("driver_ride_action", JSONObject().put("token", jean)
        .put("ride_id", jeanRide().getLong("ride_id")).put("action", action).putOpt("price_xaf", price))

    /**
     * Gives the texts of each driver row, one string per row, in display order.
     */
    private fun rows(a: Activity) = a.requireViewById<ViewGroup>(R.id.list_drivers).let { l -> (0 until l.childCount).map { rig.texts(l.getChildAt(it)) } }

    /**
     * The map counts as ready only once at least one driver row is listed.
     */
    private fun clientMap(): Activity = rig.client().also { a -> rig.waitFor("drivers listed") { rows(a).isNotEmpty() } }

    /** Types [place] in the sheet's destination and taps its first suggestion. */
    private fun destination(sheet: Dialog, place: String) {
        val dest = sheet.requireViewById<AutoCompleteTextView>(R.id.et_dest)
        dest.requestFocus(); dest.setText(place)
        // Waits until the destination field's adapter holds suggestions, so there is a first entry
        // to pick.
        rig.waitFor("suggestions for $place") { dest.adapter.count > 0 }
        // Calls the item listener directly with position 0 instead of tapping a popup.
        dest.onItemClickListener.onItemClick(null, null, 0, 0L)
        // Waits for the advised price before returning, so the request is sent with a fare.
        rig.waitFor("advised price") { rig.texts(sheet).contains("Prix conseillé") }
    }

    /** Orders a ride to Marché Central from "Commander": it goes to the nearest free moto, Jean. */
    private fun ordered(): Activity {
        val a = clientMap()
        rig.tap(a, "Commander")
        val sheet = rig.waitDialog("Commander une course")
        // Name and phone are filled because the sheet refuses a request without valid ones (see
        // job14).
        sheet.requireViewById<EditText>(R.id.et_name).setText("Awa")
        sheet.requireViewById<EditText>(R.id.et_phone).setText("677001122")
        destination(sheet, "Marché Central")
        rig.tap(sheet, "Envoyer la demande")
        // The searching card shows the request was accepted.
        rig.waitFor("ride card") { rig.texts(a).contains("Recherche d'un conducteur…") }
        return a
    }

    private fun accepted(): Activity = ordered().also { a ->
        jeanDoes("accept")
        rig.waitFor("Jean arrive") { rig.texts(a).contains("Jean arrive") }
    }

    @Test
    fun job13_driversAroundInTheRadius() {
        // Paul takes another client's ride: he is busy.
        val other = rig.post("ride_request", JSONObject().put("client_uid", "other").put("client_name", "Bob")
            .put("client_phone", "677000000").put("pickup_lat", 3.86).put("pickup_lng", 11.51).put("driver_id", 2))
        rig.post("driver_ride_action", JSONObject().put("token", rig.driverToken("690000002", "222222"))
            .put("ride_id", other.getJSONObject("ride").getLong("ride_id")).put("action", "accept"))
        val a = clientMap()
        val list = rows(a)
        // Five drivers lie within the default 5 km: Jean comes first at 640 m as free, and Paul
        // comes last as busy.
        assertEquals(5, list.size)
        assertTrue(list.first(), list.first().contains("Jean") && list.first().contains("640 m") && list.first().contains("Libre"))
        assertTrue(list.last(), list.last().contains("Paul") && list.last().contains("Occupé"))
        // Busy Paul is left out of the free count: five rows, four free.
        assertTrue(rig.texts(a).contains("4 conducteurs libres"))

        rig.tap(a, "5 km")
        rig.pickPopup("1 km")
        // Lowering the radius to 1 km leaves two rows and one free driver.
        rig.waitFor("1 km list") { rows(a).size == 2 }
        assertTrue(rig.texts(a).contains("1 conducteur libre"))

        // A tap on the map at this point hits a busy driver, so only a toast appears and no sheet
        // opens.
        rig.tapMap(a.requireViewById(R.id.map), 3.8598, 11.5101)
        assertEquals(a.getString(R.string.client_driver_busy), rig.toast())
        // Tapping Jean's row opens an order sheet addressed to him.
        rig.tap(a, "Moto n° YA-014 · Jean")
        rig.waitDialog("Commander à Jean")
    }

    @Test
    fun job14_orderARide() {
        val a = clientMap()
        rig.tap(a, "Commander")
        val sheet = rig.waitDialog("Commander une course")
        rig.find(sheet, "Taxi") // motos, taxis and a tricycle around: the vehicle is asked
        rig.tap(sheet, "Utiliser ma position")
        // The pickup label comes from the device position, which is at Poste Centrale.
        rig.waitFor("pickup here") { sheet.requireViewById<EditText>(R.id.et_pickup).text.toString() == "Poste Centrale" }
        destination(sheet, "Marché Central")
        // Two taps raise the offer by 200 over the advised fare, and the sheet shows the
        // difference.
        rig.tap(sheet, "+100"); rig.tap(sheet, "+100")
        assertTrue(rig.texts(sheet), rig.texts(sheet).contains(Regex("Votre offre : .*\\(\\+200\\WFCFA\\)")))

        sheet.requireViewById<EditText>(R.id.et_phone).setText("12")
        rig.tap(sheet, "Envoyer la demande")
        // The phone check comes first: 2 digits is below the minimum of 9.
        assertTrue(rig.texts(sheet).contains("Numéro invalide (9 à 15 chiffres)."))
        sheet.requireViewById<EditText>(R.id.et_phone).setText("677001122")
        rig.tap(sheet, "Envoyer la demande")
        // With a valid phone, the missing name is the next error, and the test waits for it.
        rig.waitFor("name asked") { rig.texts(sheet).contains("Indiquez votre nom.") }
        sheet.requireViewById<EditText>(R.id.et_name).setText("Awa")
        rig.tap(sheet, "Envoyer la demande")
        rig.waitFor("ride card") { rig.texts(a).contains("Recherche d'un conducteur…") }

        val r = jeanRide()
        assertEquals("pending", r.getString("status"))
        // Checks on the server side that the ride Jean receives carries what was typed.
        assertEquals(listOf("Awa", "677001122", "Poste Centrale", "Marché Central"),
            listOf("client_name", "client_phone", "pickup_label", "dest_label").map { r.getString(it) })
        // The stored offer is the fare plus the two +100 taps.
        assertEquals(r.getInt("fare_xaf") + 200, r.getInt("offer_xaf"))
    }

    @Test
    fun job15_followTheRideAndResumeIt() {
        val a = accepted()
        rig.waitFor("ETA") { rig.texts(a).contains("Le conducteur arrive dans") }
        assertTrue(rig.texts(a).contains("Avant de monter, vérifiez le numéro C-014 : moto n° YA-014."))

        // Closes the screen and opens a new client activity, which must pick up the running ride
        // by itself.
        rig.close(a)
        val b = rig.client()
        rig.waitFor("ride resumed") { rig.texts(b).contains("Jean arrive") }
        jeanDoes("start")
        // After start, the card switches to the trip and shows an arrival time for the
        // destination.
        rig.waitFor("started, route to the destination") { rig.texts(b).let { it.contains("En route avec Jean") && it.contains("Arrivée dans") } }
        var pin = false
        // The dest layer is queried at Marché Central's screen point; rig.idle runs the map work
        // before pin is read.
        b.requireViewById<MapView>(R.id.map).getMapAsync { m ->
            pin = m.queryRenderedFeatures(m.projection.toScreenLocation(LatLng(3.8667, 11.5167)), "sicos-dest-layer").isNotEmpty()
        }
        rig.idle()
        assertTrue("destination pin at Marché Central", pin)
        jeanDoes("complete")
        // Completing the ride ends in a dialog on the client.
        rig.waitDialog("Course terminée.")
    }

    @Test
    fun job16_raiseTheOffer() {
        val a = ordered()
        val fare = jeanRide().getInt("fare_xaf")
        // +100 on the ride card raises the live offer; the server must then hold fare + 100.
        rig.tap(a, "+100")
        rig.waitFor("raised") { rig.toast()?.startsWith("Offre portée à") == true }
        assertTrue(rig.texts(a).contains("votre offre"))
        assertEquals(fare + 100, jeanRide().getInt("offer_xaf"))
    }

    @Test
    fun job17_acceptACounterOffer() {
        val a = ordered()
        val price = jeanRide().getInt("fare_xaf") + 300
        // Jean counters at 300 over the fare.
        jeanDoes("counter", price)
        rig.waitFor("counter card") { rig.texts(a).contains("Jean propose un autre prix") }
        rig.tap(a, "Accepter · *")
        rig.waitFor("accepted") { rig.texts(a).contains("Jean arrive") }
        val r = jeanRide()
        // Accepting changes the status and makes the counter price the offer.
        assertEquals("accepted" to price, r.getString("status") to r.getInt("offer_xaf"))
    }

    @Test
    fun job18_cancelTheRide() {
        val a = ordered()
        rig.tap(a, "Annuler")
        rig.waitFor("cancelled") { rig.toast() == "La course a été annulée." }
        rig.find(a, "Commander")
        // After the cancel, Jean has no open ride left.
        assertEquals(0, jeanRides().length())
    }

    @Test
    fun job19_shareTheRideLink() {
        val a = accepted()
        rig.tap(a, "Partager")
        // The share intent starts after a delay, so the test waits for it before taking it.
        rig.waitFor("share intent") { shadowOf(a).peekNextStartedActivity() != null }
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Jean, moto, SICOS C-014, moto n° YA-014"))
        // The tracking link in the text is fetched, and its page must show the accepted status and
        // the driver.
        assertTrue(rig.get(Regex("https://\\S+/track/\\w+").find(text)!!.value).contains(": accepted\nConducteur : Jean"))
    }

    @Test
    fun job20_alertARelative() {
        val a = accepted()
        rig.tap(a, "Alerte")
        rig.tap(rig.waitDialog("Prévenir un proche par WhatsApp"), "Prévenir un proche par WhatsApp")
        rig.waitFor("message to a relative") { shadowOf(a).peekNextStartedActivity() != null }
        val text = shadowOf(a).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message carries the client's position after q= and the tracking link.
        assertTrue(text, text.startsWith("ALERTE : j'ai besoin d'aide. Je suis en course SICOS Drive avec Jean") &&
            text.contains("?q=3.8606,11.5186") && text.contains("/track/"))
        // Reads the ride back with the client uid the app uses; the server must have flagged it as
        // alerted.
        val ride = rig.post("ride_status", JSONObject().put("client_uid", Session(rig.app).clientUid)).getJSONObject("ride")
        assertTrue(ride.getBoolean("alert"))
    }

    @Test
    fun job21_callTheDriver() {
        val a = accepted()
        rig.tap(a, "Appeler")
        // No wait is needed: the dial intent is started at once on the tap.
        val dial = shadowOf(a).nextStartedActivity
        // The number is the one Jean logged in with.
        assertEquals(Intent.ACTION_DIAL to "tel:690000001", dial.action to dial.dataString)
    }

    @Test
    fun job22_voiceOnOff() {
        val a = rig.client()
        // The button label follows the state, so the second tap uses the new label.
        rig.tap(a, "Couper la voix")
        assertEquals("Voix désactivée", rig.toast())
        rig.tap(a, "Activer la voix")
        assertEquals("Voix activée", rig.toast())
    }

    @Test
    fun job23_driverSpaceOpensTheLogin() {
        val a = rig.client()
        rig.tap(a, "Espace conducteur")
        // Only the type of the activity started from the client map is checked.
        assertTrue(rig.follow(a) is LoginActivity)
    }
}
