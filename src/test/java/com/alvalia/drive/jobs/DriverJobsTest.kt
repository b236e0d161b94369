package com.alvalia.drive.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.EditText
import com.alvalia.drive.R
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.data.Session
import com.alvalia.drive.service.LocationService
import com.alvalia.drive.ui.ClientActivity
import com.alvalia.drive.ui.DriverActivity
import com.alvalia.drive.ui.LoginActivity
import com.alvalia.drive.ui.SetPasswordActivity
import com.alvalia.drive.ui.WelcomeActivity
import com.alvalia.drive.util.DriverVoice
import com.alvalia.drive.util.Voice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** What the driver job tests share: a fresh process, the way in from the launcher, going online, a client's ride. */
internal class DriverSteps(private val rig: JobRig) {
    var service: ServiceController<LocationService>? = null
    private var engineReady = false

    /** App objects live once per sandbox: start them as a new process would; notifications and GPS allowed. */
    fun freshProcess() {
        DriverState.reset()
        DriverVoice.appVisible = false
        fun field(name: String) = Voice::class.java.getDeclaredField(name).apply { isAccessible = true }
        for ((f, v) in listOf("tts" to null, "ready" to false, "failed" to false)) field(f).set(Voice, v)
        (field("pending").get(Voice) as MutableList<*>).clear()
        (field("waiting").get(Voice) as MutableMap<*, *>).clear()
        shadowOf(rig.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(rig.app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /** Launcher ([welcome]) → "Je suis conducteur" → the login form. */
    fun loginForm(welcome: Activity = rig.launch()): LoginActivity {
        rig.tap(welcome, "Je suis conducteur")
        return rig.follow(welcome) as LoginActivity
    }

    /** Types [phone] and [pwd] in the login form and taps "Se connecter". */
    fun submit(login: Activity, phone: String, pwd: String) {
        login.findViewById<EditText>(R.id.et_identifier)!!.setText(phone)
        login.findViewById<EditText>(R.id.et_password)!!.setText(pwd)
        rig.tap(login, "Se connecter")
    }

    /** Logs in from the launcher; the screen that follows. */
    fun login(phone: String = "690000001", pwd: String = "111111", welcome: Activity = rig.launch()): Activity {
        val form = loginForm(welcome)
        submit(form, phone, pwd)
        return next(form)
    }

    /** Waits until [from] starts an activity, and starts it as the system does. */
    fun next(from: Activity): Activity {
        rig.waitFor("${from.javaClass.simpleName} to open the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return rig.follow(from)
    }

    /** Taps "Démarrer", closes the first-time battery and alert dialogs ("Plus tard", "OK"), runs the location service. */
    fun goOnline(drv: Activity, lat: Double = 3.8650, lng: Double = 11.5150) {
        rig.tap(drv, "Démarrer")
        rig.dialog("Économie de batterie")?.let { rig.tap(it, "Plus tard") }
        rig.dialog("Alertes de course")?.let { rig.tap(it, "OK") }
        runService()
        move(lat, lng)
        assertTrue(DriverState.state.value.online)
    }

    /** Plays the system's part: runs the LocationService the app asked for. */
    fun runService() {
        val i = shadowOf(rig.app).nextStartedService
        assertEquals(LocationService::class.java.name, i?.component?.className)
        service = Robolectric.buildService(LocationService::class.java, i).create().startCommand(0, 1)
        rig.idle()
    }

    /** The phone moves to (lat, lng) 6 s later; waits until the app has sent it to the server. */
    fun move(lat: Double, lng: Double) {
        val before = DriverState.state.value.lastSyncMs
        rig.idle(6_000)
        rig.at(lat, lng)
        rig.waitFor("position sent") { DriverState.state.value.lastSyncMs > before }
        rig.idle()
    }

    /** Waits (10 s of real time at most) for the network without moving the app's clock, until [cond] holds. */
    fun settle(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!cond()) { if (System.nanoTime() > end) fail("waited in vain for: $what"); rig.idle(); Thread.sleep(10) }
    }

    /** A client asks the logged-in driver for a ride (ride_request.php), Poste Centrale → Marché Mokolo; the ride. */
    fun request(uid: String): JSONObject =
        rig.post("ride_request", JSONObject().put("client_uid", uid).put("client_name", "Ali").put("client_phone", "690111222")
            .put("driver_id", Session(rig.app).driver!!.id).put("service", "COURSE").put("pickup_lat", JobRig.HOME.latitude).put("pickup_lng", JobRig.HOME.longitude)
            .put("pickup_label", "Poste Centrale").put("dest_label", "Marché Mokolo").put("dest_lat", 3.8745).put("dest_lng", 11.5046)
            .put("note", "")).getJSONObject("ride")

    /** The ride as its client sees it on the server (ride_status.php). */
    fun ride(uid: String, id: Long): JSONObject =
        rig.post("ride_status", JSONObject().put("client_uid", uid).put("ride_id", id)).getJSONObject("ride")

    /** Sentences the phone has spoken; the text-to-speech engine reports ready first (the system's part). */
    fun spoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        if (!engineReady) { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS); engineReady = true }
        rig.idle()
        return shadowOf(tts).spokenTextList
    }

    /** Every text shown under [of] (activity, dialog), with thin and no-break spaces read as spaces. */
    fun shown(of: Any): List<String> = rig.texts(of).replace('\u202F', ' ').replace('\u00A0', ' ')
        .lines().map { it.removePrefix("[").removeSuffix("]") }

    /** An amount as the person reads it: "1 700 FCFA". */
    fun fcfa(n: Int) = "%,d".format(Locale.FRANCE, n).replace('\u202F', ' ').replace('\u00A0', ' ') + " FCFA"
}

/** Jobs 1–6 of JOBS.md: welcome, driver account, online/offline; each from the launcher, against StubServer. */
@RunWith(RobolectricTestRunner::class)
class DriverJobsTest {
    @get:Rule val rig = JobRig()
    private val d = DriverSteps(rig)

    @Before fun fresh() = d.freshProcess()
    @After fun end() { runCatching { d.service?.destroy() } }

    private fun started(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    @Test fun job1_welcomeDriverOpensLoginClientIsRemembered() {
        val welcome = rig.launch()
        rig.tap(welcome, "Je suis conducteur")
        assertEquals(LoginActivity::class.java.name, started(welcome))
        assertFalse("Back from the login comes back to the welcome", welcome.isFinishing)
        rig.tap(welcome, "Je cherche une moto ou un taxi")
        assertEquals(ClientActivity::class.java.name, started(welcome))
        val later = rig.launch()
        assertTrue(later.isFinishing)
        assertEquals(ClientActivity::class.java.name, started(later))
    }

    @Test fun job2_loginChecksServerErrorAndKeepsTheSession() {
        val form = d.loginForm()
        rig.tap(form, "Se connecter")
        assertTrue(d.shown(form).contains("Remplissez tous les champs."))
        d.submit(form, "6900", "1234")
        assertTrue(d.shown(form).contains("Numéro invalide (9 à 15 chiffres)."))
        d.submit(form, "690000001", "999999")
        rig.waitFor("the server's refusal") { d.shown(form).contains("Numéro ou mot de passe incorrect.") }
        d.submit(form, "690 00 00 01", "111111")
        val drv = d.next(form)
        assertTrue(drv is DriverActivity)
        assertTrue(d.shown(drv).contains("Jean Mballa"))
        assertEquals("a later launch resumes the driver screen", DriverActivity::class.java.name, started(rig.launch()))
    }

    @Test fun job3_resetRequestChecksThePhoneThenOpensWhatsApp() {
        val form = d.loginForm()
        form.findViewById<EditText>(R.id.et_identifier)!!.setText("6900")
        rig.tap(form, "Mot de passe oublié ? Demander un nouveau mot de passe")
        val dlg = rig.waitDialog("Mot de passe oublié")
        assertTrue(rig.texts(dlg).contains("(+237 6 00 00 00 00)"))
        val phone = dlg.findViewById<EditText>(R.id.et_phone)!!
        assertEquals("6900", phone.text.toString())
        rig.tap(dlg, "Envoyer sur WhatsApp")
        assertTrue(d.shown(dlg).contains("Numéro invalide (9 à 15 chiffres)."))
        phone.setText("690 00 00 03")
        rig.tap(dlg, "Envoyer sur WhatsApp")
        val chat = shadowOf(form).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        val text = "Bonjour, je demande un nouveau mot de passe SICOS Drive.\nMon numéro : 690000003\nMerci."
        assertEquals("https://wa.me/237600000000?text=" + Uri.encode(text), chat.dataString)
        assertFalse(dlg.isShowing)
    }

    @Test fun job4_setPasswordOwedThenSavedOnTheServer() {
        val set = d.login("690000003", "1234")
        assertTrue(set is SetPasswordActivity)
        assertEquals("a later launch comes back while the password is owed", SetPasswordActivity::class.java.name, started(rig.launch()))
        fun save(pwd: String, again: String) {
            set.findViewById<EditText>(R.id.et_new)!!.setText(pwd)
            set.findViewById<EditText>(R.id.et_confirm)!!.setText(again)
            rig.tap(set, "Enregistrer")
        }
        save("12345", "12345")
        assertTrue(d.shown(set).contains("Le mot de passe doit contenir 6 à 30 chiffres."))
        save("123456", "123457")
        assertTrue(d.shown(set).contains("Les deux mots de passe ne correspondent pas."))
        save("123456", "123456")
        assertTrue(d.next(set) is DriverActivity)
        val again = rig.post("login", JSONObject().put("identifier", "690000003").put("password", "123456"))
        assertEquals(false, again.getBoolean("must_set_password"))
        assertEquals(DriverActivity::class.java.name, started(rig.launch()))
    }

    @Test fun job5_sessionExpiryAndLogoutGoBackToWelcome() {
        var drv = d.login()
        d.goOnline(drv)
        // The server ends the session: the next position meets AUTH.
        rig.post("logout", JSONObject().put("token", Session(rig.app).token))
        rig.idle(6_000)
        rig.at(3.8640, 11.5160)
        rig.waitFor("back to welcome") { shadowOf(drv).peekNextStartedActivity() != null }
        assertEquals("Session expirée. Reconnectez-vous.", rig.toast())
        assertTrue(shadowOf(d.service!!.get()).isStoppedBySelf)
        assertFalse(Session(rig.app).isDriverLoggedIn)
        val welcome = rig.follow(drv)
        assertTrue(welcome is WelcomeActivity)
        // Logged in again, then "Se déconnecter" from the menu.
        drv = d.login(welcome = welcome)
        val token = Session(rig.app).token
        rig.tap(drv, "Menu")
        rig.pickPopup("Se déconnecter")
        rig.tap(rig.waitDialog("Vous ne recevrez plus de courses"), "Se déconnecter")
        assertTrue(d.next(drv) is WelcomeActivity)
        val services = generateSequence { shadowOf(rig.app).nextStartedService }.toList()
        assertTrue(services.any { it.action == LocationService.ACTION_STOP })
        assertFalse(Session(rig.app).isDriverLoggedIn)
        val refused = rig.post("update_position", JSONObject().put("token", token).put("lat", 3.86).put("lng", 11.51).put("online", 1))
        assertEquals("AUTH", refused.optString("code"))
    }

    @Test fun job6_onlineThenOfflineWithSearchServerAndReminders() {
        val drv = d.login()
        rig.tap(drv, "Démarrer")
        rig.dialog("Économie de batterie")?.let { rig.tap(it, "Plus tard") }
        rig.dialog("Alertes de course")?.let { rig.tap(it, "OK") }
        assertTrue(d.shown(drv).contains("Recherche…"))
        rig.idle(26_000)
        assertTrue(d.shown(drv).toString(), d.shown(drv).contains("Le GPS met du temps. Vérifiez que la localisation est activée et sortez à ciel ouvert."))
        d.runService()
        d.move(3.8650, 11.5150)
        assertTrue(d.shown(drv).contains("En ligne"))
        assertFalse(d.shown(drv).contains("Recherche…"))
        fun jeanOnServer() = rig.post("drivers_nearby", JSONObject().put("lat", 3.8650).put("lng", 11.5150).put("radius_km", 1))
            .getJSONArray("drivers").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getInt("id") == 1 } }
        assertEquals(3.8650, jeanOnServer()!!.getDouble("lat"), 1e-9)
        // Left on: the system ends the service and the app's state while the person is away; back, the app goes online again.
        rig.away(drv) { d.service!!.destroy(); DriverState.reset() }
        assertTrue(d.shown(drv).contains("Recherche…"))
        d.runService()
        d.move(3.8652, 11.5152)
        // Offline: the service tells the server, the screen says so and reminds.
        rig.tap(drv, "Arrêter")
        val stop = shadowOf(rig.app).nextStartedService
        assertEquals(LocationService.ACTION_STOP, stop.action)
        d.service!!.withIntent(stop).startCommand(0, 2)
        rig.waitFor("offline on the server") { jeanOnServer() == null }
        assertTrue(d.shown(drv).contains("Hors ligne"))
        assertTrue(d.shown(drv).contains("Vous êtes hors ligne."))
        // Leaving the app while logged in and offline: a notification reminds 5 min later.
        val nm = shadowOf(rig.app.getSystemService(android.app.NotificationManager::class.java))
        rig.away(drv) {
            rig.idle(5 * 60_000L + 1_000)
            assertTrue(nm.allNotifications.any { it.extras.getCharSequence("android.title") == "Vous êtes hors ligne" })
        }
        assertTrue(nm.allNotifications.none { it.extras.getCharSequence("android.title") == "Vous êtes hors ligne" })
    }
}
