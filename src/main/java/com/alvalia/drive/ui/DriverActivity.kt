/*
 * Runs the driver's main screen: a map with the driver's own marker, an online/offline toggle, the
 * card of the current ride, the counter-offer picker and shortcuts to Android settings. Nearly
 * every visible change goes through render(state), which reads a DriverState.State snapshot and
 * redraws status, toggle, map markers, route and ride card from it. Going online is a chain:
 * tryGoOnline checks location permission, then the notification permission (asked once), then GPS,
 * and only then startOnline sets session.wantOnline, starts the PositionSearch animation and the
 * foreground LocationService. Route, ride and action fields are internal, so the helpers this
 * activity passes itself to can read and write them between renders.
 */
package com.alvalia.drive.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import coil.transform.CircleCropTransformation
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.data.DriverState
import com.alvalia.drive.data.Session
import com.alvalia.drive.data.WorkOptin
import com.alvalia.drive.databinding.ActivityDriverBinding
import com.alvalia.drive.databinding.DialogCounterBinding
import com.alvalia.drive.databinding.DialogWorkOptinBinding
import com.alvalia.drive.service.LocationService
import com.alvalia.drive.util.AlertCheck
import com.alvalia.drive.util.AutoOpen
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.DriverVoice
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.MapLayers
import com.alvalia.drive.util.Notif
import com.alvalia.drive.util.OfflineNotice
import com.alvalia.drive.util.OfflineReminder
import com.alvalia.drive.util.Perms
import com.alvalia.drive.util.PositionSearch
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.WhatsApp
import com.alvalia.drive.util.Voice
import com.alvalia.drive.util.applySystemBarsPadding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Each internal member can also be reached by the helpers that receive this activity as an
 * argument, such as collectDriverFlows, performRideAction and loadRouteBody.
 */
class DriverActivity : AppCompatActivity() {

    /**
     * Set before the login check, so handleSessionExpired and onStop can use it even when onCreate
     * sends the user away.
     */
    internal lateinit var session: Session
    /**
     * Inflated only after the login check passes; when onCreate returns early it stays
     * uninitialised, and the `leaving` flag keeps onStart from reaching code that touches it.
     */
    internal lateinit var binding: ActivityDriverBinding
    /**
     * Nulled in onDestroy; every use goes through ?. so a late callback after destruction does
     * nothing.
     */
    internal var map: SicosMap? = null
    /**
     * Gate read and set by rideAction: while it is true, further ride taps are ignored, so a
     * double tap sends a single request.
     */
    internal var actionInProgress = false
    /**
     * Makes the zoom-to-16 on the first fix happen once per activity instance; later fixes only
     * move the marker.
     */
    private var centeredOnMe = false
    /**
     * Set by goToWelcome before finish(); onStart, askToGoOnline, showOfflineReminder, onStop and
     * handleSessionExpired return early once it is true.
     */
    private var leaving = false
    /**
     * Without this flag a refused notification permission would loop: the launcher callback calls
     * tryGoOnline, which would ask again.
     */
    private var askedNotificationPermission = false
    /**
     * Id of the ride the camera last flew to; 0 means none, so the next ride shown triggers one
     * animateTo on its pickup.
     */
    private var shownRideId = 0L
    /**
     * Kept so render can close the « En ligne ? » box once online or searching, and so
     * reminderLoop can avoid showing over it.
     */
    private var offlineDialog: AlertDialog? = null
    /**
     * Kept so a new reminder, startOnline or onDestroy can dismiss the one on screen.
     */
    private var offlineSnack: Snackbar? = null
    /**
     * Draws the other drivers returned by nearbyLoop; created in onCreate once the map exists.
     */
    private lateinit var othersLayer: DriverMarkerLayer
    internal var currentRide: DriverRide? = null
    /**
     * Tracks the "locating" phase between startOnline and the first fix; its `active` flag makes
     * the toggle and status treat the driver as on.
     */
    private val search = PositionSearch()
    private val reminder = OfflineReminder()
    /**
     * Delayed re-render that switches the locating hint to its slow text; cancelled on a fix, on
     * going offline or on a new start.
     */
    private var searchJob: Job? = null
    // Début de la recherche sur l'horloge monotone, celle du délai de 25 s : l'indice « lent » la lit aussi.
    private var searchStartedAt = 0L
    /**
     * rideKey of the ride and phase whose route is drawn; null when no route is shown, which also
     * makes maybeRefreshRoute skip.
     */
    internal var routeKey: String? = null
    /**
     * Route request in flight; loadRoute refuses to start a second one while it is active.
     */
    private var routeJob: Job? = null
    /**
     * When the route was last loaded; maybeRefreshRoute compares it with
     * SystemClock.elapsedRealtime(), so it has to be on that clock.
     */
    internal var routeAtMs = 0L
    /**
     * Origin of the drawn route; maybeRefreshRoute measures how far the driver has moved from it.
     */
    internal var routeFrom: Pair<Double, Double>? = null

    /**
     * The result map is ignored: Perms.hasLocation decides, so the flow resumes with tryGoOnline
     * whenever Perms counts the grant as enough.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (Perms.hasLocation(this)) {
            tryGoOnline()
        } else {
            toast(getString(R.string.perm_location_denied))
        }
    }

    /**
     * Single permission request for POST_NOTIFICATIONS, launched only from tryGoOnline on Android
     * 13 and later.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Quelle que soit la réponse, on poursuit la mise en ligne.
        tryGoOnline()
    }

    /**
     * Order matters: lock-screen flags first, then the login check, then inflation, map and
     * listeners, then the lifecycle-bound loops.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before the login check so an auto-open intent can wake the screen even on this
        // first call.
        showOverLockIfAuto(intent)

        session = Session(this)
        // Not logged in: redirect and stop here, leaving binding and map unset.
        if (!session.isDriverLoggedIn) {
            goToWelcome()
            return
        }

        binding = ActivityDriverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.overlay.applySystemBarsPadding()

        // The map receives savedInstanceState and gets each lifecycle call forwarded from the
        // overrides below.
        val s = SicosMap(
            this,
            binding.map,
            savedInstanceState,
            ownMarkerType(),
            SicosMap.label(session.driver?.court)
        )
        map = s
        // La barre du haut peut changer de hauteur → on replace la boussole.
        binding.cardTop.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeCompass() }
        // The callback receives a string resource id and shows it as a toast.
        MapLayers.attach(session, s, binding.fabLayers, lifecycleScope) { toast(getString(it)) }
        // Tapping another driver's marker only shows that driver's name, vehicle and court number.
        othersLayer = DriverMarkerLayer(s) { other ->
            toast("${other.name} · ${other.vehicle} · N° ${other.court}")
        }

        val d = session.driver
        if (d != null) {
            // Falls back to the short name when fullName is empty.
            binding.tvDriverName.text = d.fullName.ifEmpty { d.name }
            binding.tvDriverMeta.text = getString(R.string.driver_meta_inline, d.court)
        }

        // A running search counts as "on", so tapping during the locating animation cancels it,
        // and each switch to offline also shows the reminder snackbar.
        binding.btnToggle.setOnClickListener {
            if (search.active || DriverState.state.value.online) {
                goOffline()
                showOfflineReminder()
            } else {
                tryGoOnline()
            }
        }
        binding.btnMenu.setOnClickListener { showMenu(it) }
        binding.fabLocate.setOnClickListener { centerOnMe() }

        binding.btnRideAccept.setOnClickListener { rideAction("accept") }
        binding.btnRideRefuse.setOnClickListener { rideAction("refuse") }
        binding.btnRideCounter.setOnClickListener { showCounterDialog() }
        binding.btnRideCancel.setOnClickListener { rideAction("cancel") }
        // Only the active row shows this button, so status is never "pending" here: "accepted"
        // sends start, any later status sends complete.
        binding.btnRideMain.setOnClickListener {
            val r = currentRide ?: return@setOnClickListener
            rideAction(if (r.status == "accepted") "start" else "complete")
        }
        // The button is disabled when the phone is null, and the null check here still guards it.
        binding.btnRideCall.setOnClickListener {
            currentRide?.clientPhone?.let { dial(it) }
        }
        binding.btnRideNavigate.setOnClickListener {
            currentRide?.let { onNavigate(it) }
        }

        // collectDriverFlows is called directly rather than launched, so the two loops below start
        // only after it returns.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle cancels these loops on onStop and restarts them on
                // onStart, so polling runs only while the screen is visible.
                collectDriverFlows(this@DriverActivity)
                launch { runNearbyLoop(this@DriverActivity) }
                launch { runReminderLoop(this@DriverActivity) }
            }
        }

        // Onboarding : chauffeur qui n'est pas (encore) en ligne → on lui
        // propose de commencer à recevoir des courses.
        if (savedInstanceState == null) {
            // Posted so the question comes after the first layout and after onStart has had its
            // chance to resume a saved session; askToGoOnline checks again at that point.
            binding.root.post { askToGoOnline() }
        }
    }

    // ---------------------------------------------------------------------
    // Bouton « En ligne »
    // ---------------------------------------------------------------------

    private fun askToGoOnline() {
        // Asks only when the driver is truly off: not leaving, not online, not already searching.
        if (leaving || isFinishing || isDestroyed) return
        if (DriverState.state.value.online) return
        if (search.active) return
        // Session laissée allumée : onStart la relance, inutile de demander.
        if (session.wantOnline && Perms.hasLocation(this) && Perms.isLocationEnabled(this)) return

        // Stored so render and onDestroy can dismiss it; the positive button starts the full
        // tryGoOnline chain.
        offlineDialog = AlertDialog.Builder(this)
            .setTitle(R.string.driver_offline_title)
            .setMessage(R.string.driver_offline_message)
            .setPositiveButton(R.string.driver_offline_go) { _, _ -> tryGoOnline() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Visibility is published to DriverVoice before any early return, so it stays right even while
     * leaving.
     */
    override fun onStart() {
        super.onStart()
        DriverVoice.appVisible = true
        // Le chauffeur est revenu : on annule le rappel hors ligne
        OfflineNotice.cancel(this)
        // After goToWelcome the map and session resume are skipped.
        if (leaving) return
        map?.onStart()
        // Relance à l'ouverture si le chauffeur avait laissé la session allumée
        if (session.wantOnline && !DriverState.state.value.online &&
            Perms.hasLocation(this) && Perms.isLocationEnabled(this)
        ) {
            startOnline(false)
        }
    }
    /**
     * Forwards the resume to the map.
     */
    override fun onResume() { super.onResume(); map?.onResume() }
    /**
     * The lock-screen flags are cleared on every pause, so an auto-opened ride card shows over the
     * lock screen only while it is in front.
     */
    override fun onPause() { clearOverLock(); map?.onPause(); super.onPause() }

    // ---------------------------------------------------------------------
    // Auto-ouverture de la fiche course par-dessus l'écran verrouillé
    // ---------------------------------------------------------------------

    // L'intent porte l'extra « sicos_auto_open » quand la fiche doit
    // s'afficher par-dessus l'écran verrouillé.

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showOverLockIfAuto(intent)
    }

    private fun showOverLockIfAuto(i: Intent?) {
        // Without the AutoOpen.EXTRA_AUTO extra set to true, nothing changes.
        if (i == null || !i.getBooleanExtra(AutoOpen.EXTRA_AUTO, false)) return
        // API 27 and later use the activity methods; older versions use the deprecated window
        // flags with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    // On ne veut pas que l'activité cache l'écran verrouillé après coup
    private fun clearOverLock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    /**
     * The offline notice is scheduled each time a logged-in driver leaves the screen, and onStart
     * cancels it on return.
     */
    override fun onStop() {
        DriverVoice.appVisible = false
        // Chauffeur connecté : on programme le rappel « hors ligne »
        if (!leaving && Session(this).isDriverLoggedIn) OfflineNotice.schedule(this)
        // The map is stopped before super.onStop().
        map?.onStop(); super.onStop()
    }
    override fun onLowMemory() { super.onLowMemory(); map?.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); map?.onSaveInstanceState(outState) }

    /**
     * Dialogs and snackbar are dismissed so they don't outlive the window; map is nulled after its
     * onDestroy so later calls are skipped.
     */
    override fun onDestroy() {
        offlineDialog?.dismiss(); offlineDialog = null
        offlineSnack?.dismiss(); offlineSnack = null
        map?.onDestroy(); map = null
        super.onDestroy()
    }

    // ---------------------------------------------------------------------
    // Passage en ligne / hors ligne
    // ---------------------------------------------------------------------

    private fun tryGoOnline() {
        if (!Perms.hasLocation(this)) {
            locationPermissionLauncher.launch(Perms.LOCATION)
            return
        }
        // The runtime notification permission exists only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !askedNotificationPermission &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            askedNotificationPermission = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Permission granted but location turned off: a dialog points to the settings, and the
        // driver has to tap again afterwards.
        if (!Perms.isLocationEnabled(this)) {
            showGpsDialog()
            return
        }
        startOnline(true)
    }

    /**
     * Rappel discret affiché après chaque passage « Hors ligne » :
     * Snackbar en bas de l'écran, avec un bouton pour repasser en ligne.
     */
    private fun showOfflineReminder() {
        if (leaving || isFinishing || isDestroyed) return
        reminder.shown(SystemClock.elapsedRealtime())
        // Closes the previous snackbar so reminders never stack.
        offlineSnack?.dismiss()
        val snack = Snackbar.make(binding.root, R.string.driver_offline_snack, REMINDER_SHOW_MS)
            // Ancrée au-dessus du bouton des calques
            .setAnchorView(binding.fabLayers)
            .setAction(R.string.driver_offline_snack_go) { tryGoOnline() }
        // Laisse le temps de lire la phrase : 3 lignes au lieu d'1
        snack.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            ?.maxLines = 3
        offlineSnack = snack
        snack.show()
    }

    /** Vérifie toutes les 5 s si le rappel hors ligne est dû. */
    internal suspend fun reminderLoop() {
        while (true) {
            delay(REMINDER_POLL_MS)
            // Ne jamais se superposer à la boîte « En ligne ? »
            val dialogShowing = offlineDialog?.isShowing == true
            val now = SystemClock.elapsedRealtime()
            // reminder.due gets the time, the offline flag and the search flag, and decides alone
            // whether a reminder is owed.
            if (!dialogShowing && reminder.due(now, !DriverState.state.value.online, search.active)) {
                showOfflineReminder()
            }
        }
    }

    /**
     * wantOnline is saved first, so onStart restarts the session after a return to the app even if
     * the search never ends.
     */
    private fun startOnline(askBattery: Boolean) {
        offlineSnack?.dismiss(); offlineSnack = null
        session.wantOnline = true
        DriverState.update { it.copy(error = null) }

        // L'animation « Localisation » dure tant que la recherche de
        // coordonnées n'a pas abouti.
        search.start(System.currentTimeMillis())
        searchStartedAt = SystemClock.elapsedRealtime()
        // Only one slow-hint timer may exist at a time.
        searchJob?.cancel()
        // Re-renders after PositionSearch.SLOW_AFTER_MS even when no new state arrives, so the
        // hint switches without waiting for a fix.
        searchJob = lifecycleScope.launch {
            // Après 25 s sans fix : le message bascule en « patientez… »
            delay(PositionSearch.SLOW_AFTER_MS)
            if (search.active) render(DriverState.state.value)
        }
        render(DriverState.state.value)

        // Foreground start is needed because the location service keeps running while the app is
        // in the background.
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
        // Première mise en ligne : on propose l'exemption batterie.
        if (askBattery && !session.batteryPromptShown) {
            session.batteryPromptShown = true
            showBatteryDialog(thenCheckAlerts = true)
        } else if (askBattery && AutoOpen.shouldAsk(this)) {
            // Sinon, vérification des alertes (une seule fois).
            AutoOpen.markAsked(this)
            showAlertCheck()
        }
    }

    // ---------------------------------------------------------------------
    // Vérification des alertes
    // ---------------------------------------------------------------------

    private fun showAlertCheck() {
        val lines = AlertCheck.lines(this)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.alerts_title, "2.12.2"))
            .setItems(lines.map { it.label() }.toTypedArray()) { _, which ->
                fixAlert(lines[which].fix)
            }
            .setPositiveButton(R.string.alerts_test) { _, _ -> testAlerts() }
            .setNegativeButton(R.string.ok, null)
            .show()
    }

    /** Renvoie le chauffeur au bon réglage Android — le bon écran, pas un menu. */
    private fun fixAlert(fix: AlertCheck.Fix) {
        when (fix) {
            AlertCheck.Fix.NONE -> Unit
            AlertCheck.Fix.NOTIFICATIONS -> {
                val onApp = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                if (!openSettings(onApp)) openAppPage()
            }
            AlertCheck.Fix.CHANNEL -> {
                // Deux voies : le canal lui-même (Android 8+), sinon la page
                // app, d'où l'on remonte aux notifications.
                val onChannel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, Notif.CH_RIDES)
                        .let { openSettings(it) }
                } else false
                if (!onChannel) openAppPage()
            }
            AlertCheck.Fix.SOUND -> {
                // Réglages du son du téléphone
                if (!openSettings(Intent(Settings.ACTION_SOUND_SETTINGS))) openAppPage()
            }
            // No alert check after this dialog, since the driver is already in it.
            AlertCheck.Fix.BATTERY -> showBatteryDialog(thenCheckAlerts = false)
            // The feature is switched on at once. A toast confirms it when the permission is
            // already there; otherwise a dialog explains how to grant it.
            AlertCheck.Fix.OVERLAY -> {
                // Active l'auto-ouverture ; sans autorisation, on explique
                AutoOpen.setEnabled(this, true)
                if (AutoOpen.permitted(this)) toast(getString(R.string.auto_open_on))
                else showAutoOpenDialog()
            }
            // Switches the voice on directly, without going through the menu toggle.
            AlertCheck.Fix.VOICE -> {
                Voice.enabled = true
                toast(getString(R.string.voice_on))
            }
        }
    }

    /** Déclenche chaque canal maintenant : vibration, voix et toast. */
    private fun testAlerts() {
        Notif.buzz(this)
        Voice.say(getString(R.string.alerts_test_voice))
        toast(getString(R.string.alerts_test_toast))
    }

    // ---------------------------------------------------------------------
    // Auto-ouverture de la fiche course
    // ---------------------------------------------------------------------

    private fun showAutoOpenDialog() {
        val ok = AutoOpen.permitted(this)
        val b = AlertDialog.Builder(this)
            .setTitle(R.string.auto_open_title)
            .setMessage(
                getString(R.string.auto_open_message) +
                    if (ok) "\n\n" + getString(R.string.auto_open_already) else ""
            )
            .setNegativeButton(R.string.later, null)
        if (!ok) {
            b.setPositiveButton(R.string.battery_allow) {
                _, _ ->
                val intent = AutoOpen.permissionIntent(this)
                if (!openSettings(intent)) openAppPage()
            }
        } else {
            b.setPositiveButton(R.string.battery_app_page) { _, _ -> openAppPage() }
        }
        b.show()
    }

    /**
     * Order: stop the search and its timer, clear wantOnline so onStart won't restart, send
     * ACTION_STOP to the service, then redraw from the current state.
     */
    private fun goOffline() {
        search.cancel()
        searchJob?.cancel()
        session.wantOnline = false
        startService(Intent(this, LocationService::class.java).setAction(LocationService.ACTION_STOP))
        render(DriverState.state.value)
    }

    /**
     * Some devices have no location settings screen; the toast then repeats the message instead of
     * crashing.
     */
    private fun showGpsDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.gps_off_title)
            .setMessage(R.string.gps_off_message)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                try {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    toast(getString(R.string.gps_off_message))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Exemption d'optimisation batterie (IGNORE_BATTERY_OPTIMIZATIONS), pour
     * que le service de localisation ne soit pas mis en pause.
     *
     * @param thenCheckAlerts vrai après la mise en ligne : on propose ensuite
     *   de vérifier les alertes.
     */
    private fun showBatteryDialog(thenCheckAlerts: Boolean = false) {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        val exempted = pm?.isIgnoringBatteryOptimizations(packageName) == true
        val message = getString(R.string.battery_message) +
            if (exempted) "\n\n" + getString(R.string.battery_already) else ""
        val b = AlertDialog.Builder(this)
            .setTitle(R.string.battery_title)
            .setMessage(message)
            .setNegativeButton(R.string.later, null)
        // Already exempted: only the app page is offered. Otherwise the system exemption request
        // comes first, with the app page as neutral fallback.
        if (exempted) {
            b.setPositiveButton(R.string.battery_app_page) { _, _ -> openAppPage() }
        } else {
            b.setPositiveButton(R.string.battery_allow) { _, _ ->
                // Dialogue système direct
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
                if (!openSettings(intent)) openAppPage()
            }
            b.setNeutralButton(R.string.battery_app_page) { _, _ -> openAppPage() }
        }
        // The alert check runs on dismissal whichever button closed the dialog, and at most once
        // thanks to AutoOpen.markAsked.
        if (thenCheckAlerts) {
            b.setOnDismissListener {
                if (AutoOpen.shouldAsk(this)) {
                    AutoOpen.markAsked(this)
                    showAlertCheck()
                }
            }
        }
        b.show()
    }

    /** Page de l'appli dans les réglages — repli universel des constructeurs. */
    private fun openAppPage() {
        val page = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        if (!openSettings(page)) openSettings(Intent(Settings.ACTION_SETTINGS))
    }

    /** Lance un réglage Android ; une page absente ou interdite n'est pas une erreur. */
    private fun openSettings(intent: Intent): Boolean = try {
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** Type du marqueur du chauffeur connecté (MOTO par défaut, SANS_ENGIN sans engin). */
    private fun ownMarkerType(): String {
        val d = session.driver ?: return "MOTO"
        return if (d.hasEngin) d.vehicleType else SicosMap.NO_ENGIN
    }

    // ---------------------------------------------------------------------
    // Rendu
    // ---------------------------------------------------------------------

    internal fun render(state: DriverState.State) {
        if (state.authExpired) {
            handleSessionExpired()
            return
        }

        // Le véhicule a changé côté serveur → on l'enregistre et on recrée
        // l'activité pour que la carte (et son icône) se redessine.
        val dr = session.driver
        val newType = state.vehicleType
        val newEngin = state.hasEngin
        // All three must be known and one must differ; recreate() rebuilds the map with the new
        // marker type, and the return keeps the old activity from drawing anything more.
        if (dr != null && newType != null && newEngin != null &&
            (dr.vehicleType != newType || dr.hasEngin != newEngin)
        ) {
            session.updateDriverVehicle(newType, newEngin)
            recreate()
            return
        }

        // Premier fix reçu → fin de l'animation
        if (search.active && search.onState(state.online, state.lastSyncMs, state.error)) {
            searchJob?.cancel()
        }
        // Le rappel suit l'état hors ligne ; la boîte « En ligne ? » se ferme
        // dès que le chauffeur est en ligne ou en recherche.
        val searching = search.active
        reminder.update(SystemClock.elapsedRealtime(), !state.online, searching)
        if (state.online || searching) {
            offlineDialog?.dismiss()
            offlineDialog = null
        }

        // Searching wins over online: with online true and a search still active, the label says
        // searching and the dot stays grey.
        binding.tvStatus.text = getString(
            when {
                searching -> R.string.driver_status_searching_short
                state.online -> R.string.driver_status_online_short
                else -> R.string.driver_status_offline_short
            }
        )
        binding.tvStatus.contentDescription = getString(
            when {
                searching -> R.string.driver_status_searching
                state.online -> R.string.driver_status_online
                else -> R.string.driver_status_offline
            }
        )
        val dotColor = ContextCompat.getColor(this, if (state.online && !searching) R.color.sicos_green else R.color.sicos_grey)
        binding.tvStatus.setTextColor(dotColor)
        binding.dotStatus.backgroundTintList = ColorStateList.valueOf(dotColor)

        // The toggle offers "go offline" while searching, matching the click handler, which also
        // treats a search as on.
        val showingOffState = state.online || searching
        binding.btnToggle.text = getString(
            if (showingOffState) R.string.driver_go_offline_short else R.string.driver_go_online_short
        )
        binding.btnToggle.contentDescription = getString(
            if (showingOffState) R.string.driver_go_offline else R.string.driver_go_online
        )
        binding.btnToggle.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (showingOffState) R.color.sicos_red else R.color.sicos_green)
        )

        binding.cardLocating.visibility = if (searching) View.VISIBLE else View.GONE
        if (searching) {
            // Turns elapsed monotonic time into a wall-clock value on search.since's scale.
            // Example: since 1,000,000, searchStartedAt 50,000, now 76,000 → isSlow gets
            // 1,026,000, 26 s after the start.
            val slow = search.isSlow(search.since + SystemClock.elapsedRealtime() - searchStartedAt)
            binding.tvLocatingHint.text =
                getString(if (slow) R.string.driver_locating_slow else R.string.driver_locating_hint)
        }

        // True only when the driver is saved and has no engine; a missing driver gives false.
        val noEngin = session.driver?.hasEngin == false
        // Label precedence: the no-engine label, then the number from state, then the saved
        // driver's number.
        val meNo = if (noEngin) SicosMap.NO_ENGIN_LABEL else state.motoNo ?: session.driver?.motoNo
        map?.setMeNo(meNo)
        map?.setMeOnline(state.online)

        // Erreur serveur en priorité, sinon le rappel « sans engin ».
        when {
            !state.error.isNullOrEmpty() -> {
                binding.tvError.text = state.error
                binding.tvError.visibility = View.VISIBLE
            }
            noEngin -> {
                // Sans engin : rappel discret
                binding.tvError.text = getString(R.string.driver_no_engin_hint)
                binding.tvError.visibility = View.VISIBLE
            }
            else -> binding.tvError.visibility = View.GONE
        }

        val lat = state.lat
        val lng = state.lng
        val m = map
        // Needs a full fix and a live map; a half-known position leaves the marker and route
        // unchanged.
        if (lat != null && lng != null && m != null) {
            m.setMe(lat, lng, state.heading?.toDouble())
            if (!centeredOnMe) {
                centeredOnMe = true
                // centeredOnMe is not saved, so a recreate() centres again on the next fix.
                m.animateTo(lat, lng, 16.0)
            }
            // Recalcule le tracé si le chauffeur a bougé
            maybeRefreshRoute(lat, lng)
        }

        // La course affichée : l'active d'abord, sinon la première en attente.
        // Les autres demandes en attente sont comptées.
        val activeRide = state.rides.firstOrNull { it.status != "pending" }
            ?: state.rides.firstOrNull()
        val pendingOthers = state.rides.count {
            it.status == "pending" && (activeRide == null || it.rideId != activeRide.rideId)
        }
        showRide(activeRide, pendingOthers)
    }

    /**
     * Also publishes the ride as currentRide, which the ride buttons, the counter dialog and the
     * route refresh read.
     */
    private fun showRide(ride: DriverRide?, pendingOthers: Int) {
        currentRide = ride
        // No ride: hide the card, remove both markers and reset shownRideId so the next ride flies
        // the camera; the route is cleared only if something is left.
        if (ride == null) {
            binding.cardRide.visibility = View.GONE
            map?.setPickup(null, null)
            map?.setDestination(null, null)
            shownRideId = 0L
            if (routeKey != null || routeJob != null) clearRoute()
            return
        }
        // Le tracé est attaché à une course et à sa phase : on l'efface dès
        // qu'elle change.
        if (routeKey != null && routeKey != rideKey(ride)) clearRoute()
        binding.cardRide.visibility = View.VISIBLE

        val pending = ride.status == "pending"
        binding.rowPending.visibility = if (pending) View.VISIBLE else View.GONE
        binding.rowActive.visibility = if (pending) View.GONE else View.VISIBLE

        // Titre selon la phase de la course
        when (ride.status) {
            "pending" ->
                binding.tvRideTitle.text = getString(R.string.driver_request_title, ride.serviceLabel)
            "accepted" -> {
                binding.tvRideTitle.text = getString(R.string.driver_accepted_title, ride.serviceLabel)
                binding.btnRideMain.text = getString(R.string.driver_start)
            }
            else -> {
                binding.tvRideTitle.text = getString(R.string.driver_started_title, ride.serviceLabel)
                binding.btnRideMain.text = getString(R.string.driver_complete)
            }
        }
        if (pendingOthers > 0) {
            binding.tvRideMore.text = getString(R.string.driver_request_more, pendingOthers)
            binding.tvRideMore.visibility = View.VISIBLE
        } else {
            binding.tvRideMore.visibility = View.GONE
        }

        // Client & coordonnées
        binding.tvRideClient.text = getString(R.string.driver_request_from, ride.clientName ?: getString(R.string.driver_anonymous))
        val phone = ride.clientPhone
        if (phone != null) {
            binding.tvRidePhone.text = getString(R.string.driver_request_phone, phone)
            binding.tvRidePhone.visibility = View.VISIBLE
        } else {
            binding.tvRidePhone.visibility = View.GONE
        }
        binding.btnRideCall.isEnabled = phone != null

        binding.tvRidePickup.text = getString(R.string.driver_request_pickup, ride.pickupLabel ?: getString(R.string.driver_unknown))
        binding.tvRideDest.text = getString(R.string.driver_request_dest, ride.destLabel ?: getString(R.string.driver_unknown))

        // Montants : prix proposé (s'il dépasse le barème), barème et
        // distance du trajet.
        val fare = ride.fareXaf
        if (fare != null) {
            val tripM = ride.tripM
            val offer = ride.offerXaf?.takeIf { f -> f > fare }
            binding.tvRideFare.text = when {
                offer != null && tripM != null ->
                    getString(
                        R.string.driver_offer,
                        Format.fcfa(offer), Format.fcfa(fare), Format.distanceM(tripM)
                    )
                offer != null -> getString(R.string.driver_offer_only, Format.fcfa(offer), Format.fcfa(fare))
                tripM != null ->
                    getString(R.string.driver_fare, Format.fcfa(fare), Format.distanceM(tripM))
                else -> getString(R.string.driver_fare_only, Format.fcfa(fare))
            }
            binding.tvRideFare.visibility = View.VISIBLE
        } else {
            binding.tvRideFare.visibility = View.GONE
        }

        // Frais d'approche : distance jusqu'au départ, frais et total.
        val pickupFee = ride.pickupFeeXaf
        val total = ride.totalXaf
        // The pickup line is appended to the fare text when a fare exists and replaces it
        // otherwise; a missing pickupM shows as a distance of 0.
        if (pickupFee > 0) {
            val away = Format.distanceM(ride.pickupM ?: 0)
            val pickupLine = if (total != null) {
                getString(R.string.driver_pickup, away, Format.fcfa(pickupFee)) +
                    "\n" + getString(R.string.driver_total, Format.fcfa(total))
            } else {
                getString(R.string.driver_pickup_only, away, Format.fcfa(pickupFee))
            }
            binding.tvRideFare.text =
                if (fare != null) "${binding.tvRideFare.text}\n$pickupLine" else pickupLine
            binding.tvRideFare.visibility = View.VISIBLE
        }

        // Contre-offre : bouton pendant l'attente, et une ligne d'état quand
        // le prix proposé attend la réponse ou a été refusé.
        val pendingCounter = pending && ride.counterRange != null
        binding.btnRideCounter.visibility = if (pendingCounter) View.VISIBLE else View.GONE
        val waiting = ride.counterXaf
        // The "waiting" line needs counterXaf too; a missing ttlS prints 0 seconds.
        when {
            pending && ride.counterWaiting && waiting != null -> {
                binding.tvRideCounter.text = getString(
                    R.string.driver_counter_waiting,
                    Format.fcfa(waiting),
                    ride.ttlS ?: 0
                )
                binding.tvRideCounter.visibility = View.VISIBLE
            }
            pending && ride.counterState == "refused" -> {
                binding.tvRideCounter.text = getString(R.string.driver_counter_refused)
                binding.tvRideCounter.visibility = View.VISIBLE
            }
            else -> binding.tvRideCounter.visibility = View.GONE
        }

        // « Accepter » montre le total quand il y a des frais d'approche
        binding.btnRideAccept.text = if (pickupFee > 0 && total != null) {
            getString(R.string.driver_accept_total, Format.fcfa(total))
        } else {
            getString(R.string.driver_accept)
        }

        ride.note?.let {
            binding.tvRideNote.text = getString(R.string.driver_request_note, it)
            binding.tvRideNote.visibility = View.VISIBLE
        } ?: run { binding.tvRideNote.visibility = View.GONE }

        ride.distanceKm?.let {
            binding.tvRideDistance.text = getString(R.string.driver_request_distance, Format.distanceKm(it))
            binding.tvRideDistance.visibility = View.VISIBLE
        } ?: run { binding.tvRideDistance.visibility = View.GONE }

        // While a counter-offer waits, its own line carries the countdown, so this one is hidden.
        ride.ttlS?.let {
            // Décompte de la demande, sauf si un prix proposé attend la réponse.
            if (pending && !ride.counterWaiting) {
                binding.tvRideTtl.text = getString(R.string.driver_request_ttl, it)
                binding.tvRideTtl.visibility = View.VISIBLE
            } else binding.tvRideTtl.visibility = View.GONE
        } ?: run { binding.tvRideTtl.visibility = View.GONE }

        // Course démarrée sans destination connue : pas d'itinéraire.
        binding.btnRideNavigate.visibility =
            if (ride.status == "started" && ride.destLabel == null) View.GONE else View.VISIBLE

        map?.setPickup(ride.pickupLat, ride.pickupLng)
        val dLat = ride.destLat
        val dLng = ride.destLng
        // The destination marker needs a started ride with both coordinates.
        if (ride.status == "started" && dLat != null && dLng != null) {
            map?.setDestination(dLat, dLng)
        } else {
            // Destination affichée seulement une fois la course démarrée
            map?.setDestination(null, null)
        }

        // The camera flies to the pickup once per ride, not on every render.
        if (shownRideId != ride.rideId) {
            shownRideId = ride.rideId
            map?.animateTo(ride.pickupLat, ride.pickupLng)
        }
    }

    /**
     * Without a full fix the tap does nothing.
     */
    private fun centerOnMe() {
        val s = DriverState.state.value
        val lat = s.lat
        val lng = s.lng
        if (lat != null && lng != null) {
            map?.animateTo(lat, lng)
        }
    }

    // ---------------------------------------------------------------------
    // Contre-offre
    // ---------------------------------------------------------------------

    /** Sélecteur du prix contre-offre : pas de 100 FCFA, bornes = counterRange. */
    private fun showCounterDialog() {
        val ride = currentRide ?: return
        val range = ride.counterRange ?: return
        val min = range.first
        val max = range.last
        val step = DriverRide.COUNTER_STEP
        val systemPrice = maxOf(ride.offerXaf ?: 0, ride.fareXaf ?: (min - step))

        val db = DialogCounterBinding.inflate(layoutInflater)
        val chosen = Ref.IntRef().apply { element = min }
        db.tvCounterSystem.text = getString(
            R.string.driver_counter_system, Format.fcfa(systemPrice), Format.fcfa(max)
        )

        // Local shortcut so chips and the show listener share one refresh with the same bounds.
        fun refresh(dlg: AlertDialog) = counterRefresh(chosen, step, db, min, max, dlg, this)

        // The positive listener is null here and set on show instead: a button listener installed
        // after show replaces the automatic dismissal, and counterConfirm dismisses the dialog
        // itself.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.driver_counter_title)
            .setView(db.root)
            .setPositiveButton(R.string.driver_counter_send_price, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        // counterAdjust tells − from + by comparing the clicked view with btnCounterMinus, so one
        // listener type can serve both buttons.
        db.btnCounterMinus.setOnClickListener(DriverCounterStepListener(chosen, step, db, min, max, min, dialog, this))
        db.btnCounterPlus.setOnClickListener(DriverCounterStepListener(chosen, step, db, min, max, min, dialog, this))
        // Prix rapides : paliers à partir du minimum, dans les bornes
        val amounts = listOf(0, 1, 2, 4, 9).map { min + it * step }
            .filter { it <= max }
            .distinct()
        amounts.forEach { price ->
            db.groupCounterChips.addView(
                Chip(this).apply {
                    // Drops the currency suffix only when Format.fcfa ends with exactly that text;
                    // otherwise the full label stays.
                    text = Format.fcfa(price).removeSuffix("\u00a0FCFA")
                    textSize = 16f
                    isCheckable = false
                    setOnClickListener { chosen.element = price; refresh(dialog) }
                }
            )
        }
        // The list is empty when min > max, and the quick-price row then disappears.
        val hasAmounts = amounts.isNotEmpty()
        db.tvCounterPick.visibility = if (hasAmounts) View.VISIBLE else View.GONE
        db.groupCounterChips.visibility = if (hasAmounts) View.VISIBLE else View.GONE

        // getButton returns null until the dialog is shown, so the send button is wired here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                DriverCounterConfirmListener(chosen, step, min, db, max, dialog, this)
            )
            refresh(dialog)
        }
        // Refreshes before show for the amount and −/+ state; the send label is set by the show
        // listener's refresh.
        refresh(dialog)
        dialog.show()
    }

    /**
     * A ride and a token are required. The action runs in the lifecycle scope, so leaving the
     * activity cancels it.
     */
    internal fun rideAction(action: String, priceXaf: Int? = null) {
        val ride = currentRide ?: return
        val token = session.token ?: return
        if (actionInProgress) return
        actionInProgress = true
        lifecycleScope.launch { performRideAction(token, ride, action, priceXaf) }
    }

    /**
     * ACTION_DIAL only opens the dialer, so no call permission is needed. Without a dialer, the
     * number is shown in a toast.
     */
    private fun dial(phone: String) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
        } catch (_: ActivityNotFoundException) {
            toast(phone)
        }
    }

    // ---------------------------------------------------------------------
    // Itinéraire dans l'appli ; l'appli de cartes du téléphone en repli.
    // ---------------------------------------------------------------------

    /** Clé course + phase : le tracé ne vaut que pour CE point de la course. */
    internal fun rideKey(ride: DriverRide) = "${ride.rideId}:${ride.status}"

    /**
     * Started rides aim at the destination, or nowhere if a coordinate is missing; earlier phases
     * aim at the pickup.
     */
    private fun routeTarget(ride: DriverRide): Pair<Double, Double>? = if (ride.status == "started") {
        ride.destLat?.let { lat -> ride.destLng?.let { Pair(lat, it) } }
    } else {
        Pair(ride.pickupLat, ride.pickupLng)
    }

    /**
     * First tap draws the route in the app; a tap while that route is shown, or when there is no
     * target, opens the phone's map app. With no fix, a toast explains and the map app opens
     * anyway.
     */
    private fun onNavigate(ride: DriverRide) {
        val target = routeTarget(ride)
        if (target == null || routeKey == rideKey(ride)) {
            navigate(ride)
            return
        }
        val gps = DriverState.state.value
        val from = gps.lat?.let { lat -> gps.lng?.let { Pair(lat, it) } }
        if (from == null) {
            toast(getString(R.string.driver_route_no_gps))
            navigate(ride)
            return
        }
        loadRoute(ride, from, target, firstTime = true)
    }

    /**
     * Only one request at a time. The key is taken before the coroutine starts, so it names the
     * ride and phase as they were when the request was made.
     */
    private fun loadRoute(
        ride: DriverRide,
        from: Pair<Double, Double>,
        to: Pair<Double, Double>,
        firstTime: Boolean,
    ) {
        val token = session.token ?: return
        if (routeJob?.isActive == true) return
        val key = rideKey(ride)
        // Only a driver's tap shows the loading state; silent refreshes from maybeRefreshRoute
        // leave the button alone.
        if (firstTime) {
            binding.btnRideNavigate.isEnabled = false
            binding.btnRideNavigate.text = getString(R.string.driver_route_loading)
        }
        routeJob = lifecycleScope.launch {
            loadRouteBody(token, from, to, this@DriverActivity, key, firstTime, ride)
        }
    }

    /** Recalcule le tracé quand le chauffeur a bougé de 100 m et que 30 s sont passées. */
    private fun maybeRefreshRoute(lat: Double, lng: Double) {
        val ride = currentRide ?: return
        if (routeKey == null || routeKey != rideKey(ride)) return
        val from = routeFrom ?: return
        val to = routeTarget(ride) ?: return
        if (SystemClock.elapsedRealtime() - routeAtMs < ROUTE_REFRESH_MS) return
        val moved = FloatArray(1)
        // distanceBetween writes the distance in metres into moved[0].
        Location.distanceBetween(from.first, from.second, lat, lng, moved)
        if (moved[0] < ROUTE_REFRESH_M) return
        loadRoute(ride, Pair(lat, lng), to, firstTime = false)
    }

    /** Cadre le tracé entre la barre du haut et la carte de course. */
    internal fun fitRoute(points: List<Pair<Double, Double>>) {
        val m = map ?: return
        val margin = (16 * resources.displayMetrics.density).toInt()
        val mapLoc = IntArray(2).also { binding.map.getLocationInWindow(it) }
        val topLoc = IntArray(2).also { binding.cardTop.getLocationInWindow(it) }
        val rideLoc = IntArray(2).also { binding.cardRide.getLocationInWindow(it) }
        val top = topLoc[1] + binding.cardTop.height - mapLoc[1] + margin
        val bottom = mapLoc[1] + binding.map.height - rideLoc[1] + margin
        // Garde-fou petit écran : si les marges laissent moins de 120 dp de
        // carte, on les recadre au lieu d'écraser le tracé.
        val minVisible = (120 * resources.displayMetrics.density).toInt()
        // Example: map 800 high, top 232, ride card at 400 → bottom 432, only 136 px left; padding
        // becomes 32 and max(32, 800−32−240) = 528.
        val (pTop, pBottom) = if (binding.map.height - top - bottom < minVisible) {
            margin to maxOf(margin, binding.map.height - margin - minVisible)
        } else {
            top to bottom
        }
        m.showWhole(points, maxOf(0, pTop), maxOf(0, pBottom))
    }

    /**
     * Resets every route field and restores the navigate button, so the next onNavigate asks for a
     * fresh route.
     */
    private fun clearRoute() {
        routeJob?.cancel()
        routeJob = null
        routeKey = null
        routeFrom = null
        map?.setRoute(null)
        binding.tvRideRoute.visibility = View.GONE
        binding.tvRouteCredit.visibility = View.GONE
        binding.btnRideNavigate.isEnabled = true
        binding.btnRideNavigate.text = getString(R.string.driver_navigate)
    }

    /** Repli universel : l'appli de cartes du téléphone. */
    internal fun navigate(ride: DriverRide) {
        val uri = when {
            ride.status == "started" && ride.destLat != null && ride.destLng != null -> {
                val label = Uri.encode(ride.destLabel ?: getString(R.string.driver_route_dest))
                "geo:0,0?q=${ride.destLat},${ride.destLng}($label)"
            }
            ride.status == "started" && ride.destLabel != null ->
                "geo:0,0?q=${Uri.encode(ride.destLabel)}"
            else ->
                "geo:${ride.pickupLat},${ride.pickupLng}?q=${ride.pickupLat},${ride.pickupLng}"
        }
        // No map app installed gives a generic error toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.error_generic))
        }
    }

    // ---------------------------------------------------------------------
    // Poll des autres chauffeurs (rayon 5 km, 10 s)
    // ---------------------------------------------------------------------

    internal suspend fun nearbyLoop() {
        while (true) {
            val st = DriverState.state.value
            val lat = st.lat
            val lng = st.lng
            val token = session.token
            if (st.online && lat != null && lng != null && token != null) {
                try {
                    othersLayer.render(Api.nearby(lat, lng, 5.0, token))
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // best effort — on garde le dernier rendu
                }
            } else {
                othersLayer.render(emptyList())
            }
            delay(10_000)
        }
    }

    // ---------------------------------------------------------------------
    // Menu
    // ---------------------------------------------------------------------

    private fun showMenu(anchor: View) {
        val pm = PopupMenu(this, anchor)
        pm.menu.add(0, MENU_BATTERY, 0, R.string.driver_menu_battery)
        pm.menu.add(0, MENU_CHECK, 1, R.string.alerts_menu)
        pm.menu.add(0, MENU_WORK, 2, R.string.driver_menu_work)
        pm.menu.add(0, MENU_VOICE, 3, if (Voice.enabled) R.string.voice_menu_off else R.string.voice_menu_on)
        val autoOn = AutoOpen.enabled(this) && AutoOpen.permitted(this)
        pm.menu.add(0, MENU_AUTO_OPEN, 4, if (autoOn) R.string.auto_open_menu_off else R.string.auto_open_menu_on)
        pm.menu.add(0, MENU_LOGOUT, 5, R.string.driver_menu_logout)
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_BATTERY -> showBatteryDialog(thenCheckAlerts = false)
                MENU_CHECK -> showAlertCheck()
                MENU_WORK -> openWorkOptin()
                MENU_VOICE -> {
                    Voice.enabled = !Voice.enabled
                    toast(getString(if (Voice.enabled) R.string.voice_on else R.string.voice_off))
                    if (Voice.enabled) Voice.say(getString(R.string.voice_on))
                }
                MENU_AUTO_OPEN -> {
                    // Counted as on only when enabled and permitted; enabled without permission is
                    // treated as off, so the tap re-enables it and explains the permission.
                    if (AutoOpen.enabled(this) && AutoOpen.permitted(this)) {
                        AutoOpen.setEnabled(this, false)
                        toast(getString(R.string.auto_open_off))
                    } else {
                        AutoOpen.setEnabled(this, true)
                        if (AutoOpen.permitted(this)) {
                            toast(getString(R.string.auto_open_on))
                        } else showAutoOpenDialog()
                    }
                }
                MENU_LOGOUT -> confirmLogout()
            }
            true
        }
        pm.show()
    }

    // --- Inscription au travail ---------------------------------------------

    private fun openWorkOptin() {
        val token = session.token ?: return
        toast(getString(R.string.work_loading))
        lifecycleScope.launch {
            try {
                showWorkDialog(token, Api.workOptin(token, null))
            } catch (e: ApiException) {
                if (e.code == "AUTH") handleSessionExpired() else toast(e.message ?: getString(R.string.error_generic))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                toast(getString(R.string.error_generic))
            }
        }
    }

    /**
     * `current` holds the latest WorkOptin, and settingSwitch stops the switch listener from
     * firing while render sets isChecked.
     */
    private fun showWorkDialog(token: String, initial: WorkOptin) {
        val d = DialogWorkOptinBinding.inflate(layoutInflater)
        val current = Ref.ObjectRef<WorkOptin>().apply { element = initial }
        var settingSwitch = false

        fun render(w: WorkOptin) {
            settingSwitch = true
            current.element = w
            d.tvName.text = w.name
            d.tvMetier.text = w.metier ?: getString(R.string.work_no_metier)
            d.tvZone.text = listOfNotNull(w.commune, w.departement, w.region).joinToString(" · ")
            if (w.photo != null) {
                d.imgPhoto.load(w.photo) {
                    crossfade(true)
                    placeholder(R.drawable.ic_person)
                    error(R.drawable.ic_person)
                    transformations(CircleCropTransformation())
                }
            } else {
                d.imgPhoto.setImageResource(R.drawable.ic_person)
            }
            // Ineligible drivers see their state but cannot flip the switch.
            d.swWork.isEnabled = w.eligible
            d.swWork.isChecked = w.listed
            d.tvState.text = getString(if (w.listed) R.string.work_state_on else R.string.work_state_off)
            d.tvReason.text = w.reason ?: ""
            d.tvReason.visibility = if (w.reason.isNullOrEmpty()) View.GONE else View.VISIBLE
            settingSwitch = false
        }
        render(initial)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.work_title)
            .setView(d.root)
            .setPositiveButton(R.string.work_close, null)
            .create()

        // The switch is locked until the request ends; submitWorkOptin gets the local render to
        // redraw from the reply.
        d.swWork.setOnCheckedChangeListener { _, wanted ->
            if (settingSwitch) return@setOnCheckedChangeListener
            d.swWork.isEnabled = false
            lifecycleScope.launch { submitWorkOptin(token, wanted, dialog, current, ::render) }
        }
        // A false return from WhatsApp.chat shows the generic error.
        d.tvContact.setOnClickListener {
            // Message pré-rempli pour la conversation WhatsApp
            val msg = getString(R.string.work_contact_msg)
            if (!WhatsApp.chat(this, "237600000000", msg)) {
                toast(getString(R.string.error_generic))
            }
        }
        dialog.show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.yes_logout) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The token is read first, then the online wish and the location service are stopped before
     * logoutBody runs with it.
     */
    private fun logout() {
        val token = session.token
        session.wantOnline = false
        startService(Intent(this, LocationService::class.java).setAction(LocationService.ACTION_STOP))
        lifecycleScope.launch { logoutBody(this@DriverActivity, token) }
    }

    /**
     * The leaving guard keeps repeated expiry signals from showing several toasts or starting
     * several welcome screens.
     */
    internal fun handleSessionExpired() {
        if (leaving) return
        toast(getString(R.string.driver_session_expired))
        session.clearDriver()
        session.role = ""
        DriverState.reset()
        goToWelcome()
    }

    /**
     * CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return here; leaving is set
     * before finish so pending callbacks stand down.
     */
    internal fun goToWelcome() {
        leaving = true
        startActivity(
            Intent(this, WelcomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    // ---------------------------------------------------------------------

    // Boussole sous la barre du haut ; replacée dès que sa taille change.
    private fun placeCompass() {
        val top = binding.cardTop
        val dp = resources.displayMetrics.density
        val base = if (top.visibility == View.VISIBLE && top.height > 0) {
            top.bottom
        } else {
            binding.overlay.paddingTop  // barre masquée : sous la barre d'état
        }
        map?.setCompassTop(base + (12 * dp).toInt())
    }

    /**
     * Long toasts are used for every message on this screen.
     */
    internal fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Item ids only need to be distinct; display order comes from the order argument in
        // showMenu.
        private const val MENU_BATTERY = 1
        private const val MENU_LOGOUT = 2
        private const val MENU_VOICE = 3
        private const val MENU_AUTO_OPEN = 4
        private const val MENU_CHECK = 5
        private const val MENU_WORK = 6

        // Durée d'affichage du rappel hors ligne
        private const val REMINDER_SHOW_MS = 12_000
        // The reminder check runs every 5 s inside reminderLoop.
        private const val REMINDER_POLL_MS = 5_000L

        // Reroute auto : on recalcule si le GPS a vraiment bougé…
        private const val ROUTE_REFRESH_MS = 30_000L
        // Used with ROUTE_REFRESH_MS: both the 100 m and the 30 s must be reached.
        private const val ROUTE_REFRESH_M = 100f

        /** Bouton − ou + du dialogue de contre-offre : un pas de plus ou de moins, dans les bornes. */
        internal fun counterAdjust(
            counter: Ref.IntRef, step: Int, binding: DialogCounterBinding, min: Int, max: Int,
            initial: Int, dialog: AlertDialog, activity: DriverActivity, view: View,
        ) {
            counter.element = if (view === binding.btnCounterMinus) {
                maxOf(min, counter.element - step)
            } else {
                minOf(max, counter.element + step)
            }
            counterRefresh(counter, step, binding, min, max, dialog, activity)
        }

        /** Montant, boutons −/+ et libellé d'envoi du dialogue de contre-offre. */
        private fun counterRefresh(
            counter: Ref.IntRef, step: Int, binding: DialogCounterBinding, min: Int, max: Int,
            dialog: AlertDialog, activity: DriverActivity,
        ) {
            binding.tvCounterAmount.text = Format.fcfa(counter.element)
            binding.btnCounterMinus.isEnabled = counter.element - step >= min
            binding.btnCounterPlus.isEnabled = counter.element + step <= max
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text = activity.getString(
                R.string.driver_counter_send_price, Format.fcfa(counter.element)
            )
        }

        /** Bouton d'envoi du dialogue : ferme le dialogue et envoie le prix choisi. */
        internal fun counterConfirm(
            counter: Ref.IntRef, step: Int, min: Int, binding: DialogCounterBinding, max: Int,
            dialog: AlertDialog, activity: DriverActivity, view: View,
        ) {
            dialog.dismiss()
            activity.rideAction("counter", counter.element)
        }
    }
}
