package com.alvalia.drive.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.TextView
import com.alvalia.drive.stub.StubServer
import androidx.core.content.FileProvider
import com.alvalia.drive.update.UpdateManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * Shared rig of the job tests (`@get:Rule val rig = JobRig()`): the app runs from its launcher under
 * Robolectric against StubServer in this JVM; views are found by what a person reads on them.
 */
class JobRig : ExternalResource() {
    private val started = ArrayList<ActivityController<out Activity>>()

    /** The app (a new one per test). */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Before each test: stub server up and at its seed, location allowed, GPS on, device at [HOME], a fresh update state. */
    override fun before() {
        StubServer.start(); StubServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        at(HOME.latitude, HOME.longitude)
        freshProcess()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a new phone: installing apps not allowed yet
    }

    /** After each test: every activity started is paused, stopped and destroyed (the person leaves the app). */
    override fun after() {
        for (c in started.asReversed()) runCatching { c.pause() }.also { runCatching { c.stop().destroy() } }
        started.clear()
        waitFor("update check ended") { !(field(UpdateManager::class.java, "checking").get(null) as Boolean) }
        freshProcess() // nor leave ours to the tests that follow
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    /** UpdateManager and FileProvider's roots (kept with a test's data dir) live once per sandbox: as a new process has them. */
    private fun freshProcess() {
        for ((f, v) in listOf("offer" to null, "phase" to UpdateManager.Phase.OFFER, "error" to null, "checking" to false,
            "lastCheck" to 0L, "snoozedCode" to 0L, "done" to 0L, "total" to 0L)) field(UpdateManager::class.java, f).set(null, v)
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
    }

    /** Gives the device a GPS fix at (lat, lng), as the phone's location service would. */
    fun at(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Runs what is due on the main looper, moving its clock [ms] forward. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Idles the main looper (50 ms steps) until [cond] holds; fails naming [what] after [seconds] of real time. */
    fun waitFor(what: String, seconds: Int = 20, cond: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            if (System.nanoTime() > end) fail("waited in vain for: $what")
            idle(50); Thread.sleep(5)
        }
    }

    /** Starts the launcher activity that the manifest names, as the phone's launcher does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        return start(intent)
    }

    /** Starts the activity [from] asked for (its recorded intent), as the system does; fails if it asked for none. */
    fun follow(from: Activity): Activity = start(shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing"))

    /** Launcher → "client" choice → the client's map (ClientActivity). */
    fun client(): Activity {
        val welcome = launch()
        if (!welcome.isFinishing) tap(welcome, "Je cherche une moto ou un taxi")
        return follow(welcome)
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        started += c
        return c.setup().get().also { idle() }
    }

    /** Pauses and resumes [a], as when the person comes back to it from another app. */
    fun comeBack(a: Activity) {
        started.first { it.get() === a }.pause().stop().restart().start().resume()
        idle()
    }

    /** Closes [a] (paused, stopped, destroyed), as when the person leaves the app. */
    fun close(a: Activity) {
        started.first { it.get() === a }.also { started.remove(it) }.pause().stop().destroy()
        idle()
    }

    /** Root view of an activity or dialog. */
    fun root(of: Any): View = when (of) {
        is Activity -> of.window.decorView
        is Dialog -> of.window!!.decorView
        else -> of as View
    }

    /** The shown view under [of] (activity, dialog, view) whose text, description or tooltip is [label] ("Abc*": starts with Abc). */
    fun find(of: Any, label: String): View {
        fun hit(s: CharSequence?) = s != null && if (label.endsWith("*")) s.startsWith(label.dropLast(1)) else s.toString() == label
        return all(root(of)).firstOrNull { v -> hit((v as? TextView)?.text) || hit(v.contentDescription) || hit(v.tooltipText) }
            ?: throw AssertionError("no \"$label\" in:\n${texts(of)}")
    }

    /** Taps the view labelled [label], as a finger does: its clickable holder gets the click, a list row is picked. */
    fun tap(of: Any, label: String) {
        var v = find(of, label)
        while (!v.isClickable && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        if (list != null && !v.isClickable) list.performItemClick(v, list.getPositionForView(v), 0) else v.performClick()
        idle()
    }

    /** Every text shown under [of], one a line, buttons in [brackets]. */
    fun texts(of: Any): String = all(root(of)).mapNotNull { v ->
        (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { if (v.isClickable) "[$it]" else it }
    }.joinToString("\n")

    private fun all(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The shown dialog whose texts hold [text], or null. */
    fun dialog(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it).contains(text) }

    /** Idles until a dialog holding [text] shows, and returns it. */
    fun waitDialog(text: String): Dialog { waitFor("dialog with \"$text\"") { dialog(text) != null }; return dialog(text)!! }

    /** Text of the last toast shown, or null. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Picks [title] in the last popup menu shown. */
    fun pickPopup(title: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu() ?: throw AssertionError("no popup menu")
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** Taps the map view [map] where (lat, lng) is drawn. */
    fun tapMap(map: View, lat: Double, lng: Double) {
        var p: android.graphics.PointF? = null
        (map as MapView).getMapAsync { p = it.projection.toScreenLocation(LatLng(lat, lng)) }
        idle()
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p!!.x, p!!.y, 0))
        }
        idle()
    }

    private val http by lazy { OkHttpClient() }

    /** Posts [body] to the stub server's [endpoint].php as an API client would; its JSON reply. */
    fun post(endpoint: String, body: JSONObject): JSONObject {
        val url = StubServer.start() + "$endpoint.php"
        val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Fetches [url] (e.g. a ride's public link) from the stub server; the text served. */
    fun get(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    /** Logs the seed driver [phone]/[password] in on the stub server; its token. */
    fun driverToken(phone: String, password: String): String =
        post("login", JSONObject().put("identifier", phone).put("password", password)).getString("token")

    /** The person leaves [a] for another app (paused, stopped), [meanwhile] happens, then comes back to it. (jobtests-driver) */
    fun away(a: Activity, meanwhile: () -> Unit) {
        val c = started.first { it.get() === a }
        c.pause().stop(); idle()
        meanwhile()
        c.restart().resume(); idle() // restart() runs onRestart and onStart
    }

    companion object {
        /** Where the device is by default: Poste Centrale, Yaoundé (a seed place). */
        val HOME = LatLng(3.8606, 11.5186)
    }
}
