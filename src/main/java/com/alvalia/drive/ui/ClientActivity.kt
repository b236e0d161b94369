package com.alvalia.drive.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.alvalia.drive.R
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.MapLayers
import com.alvalia.drive.util.Perms
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Voice
import com.alvalia.drive.util.applySystemBarsPadding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The rider's screen: a full-screen map, the current ride, and a bottom sheet of the
 * drivers in range.
 */
class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    private lateinit var session: Session
    private lateinit var fused: FusedLocationProviderClient

    private var map: SicosMap? = null
    private var centeredOnMe = false
    private var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    /** The last known position, recentred on demand. */
    private var myPoint: Pair<Double, Double>? = null

    /** The selected search radius, in km. */
    private var radiusKm = 5

    /** The drivers in range. */
    private var nearby: List<NearbyDriver> = emptyList()

    /** The driver markers on the map. */
    private var driverLayer: DriverMarkerLayer? = null

    /** Signature of the list last rendered. */
    private var listSignature = ""

    /** The driver photo currently shown. */
    private var shownDriverPhoto: String? = null

    private var activeRide: ClientRide? = null

    private var lastRideDriverId: Int? = null
    private var lastRideStatus: String? = null

    private var navInset = 0
    private var routeAtMs = 0L
    private var routeDestEnd: Pair<Double, Double>? = null
    private var routeFitted: String? = null
    private var routeJob: Job? = null
    private var routeKey: String? = null

    /** Cues already spoken. */
    private val spoken = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        binding = ActivityClientBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.overlay.applySystemBarsPadding()

        setupDriversSheet()
        val m = SicosMap(this, binding.map, savedInstanceState)
        map = m
        m.setZoomByHand(false)
        // Re-place the compass whenever the top card is laid out.
        binding.cardTop.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeCompass() }
        // The layer picker.
        MapLayers.attach(session, m, binding.fabLayers, lifecycleScope) { toast(getString(it)) }
        driverLayer = DriverMarkerLayer(m) { onDriverTapped(it.id) }

        // A stored radius outside RADII, such as from an older or corrupted setting, falls back to
        // 5 km, so radiusLabel and the menu only ever see known values.
        radiusKm = session.radiusKm.takeIf { it in RADII } ?: 5
        renderRadius()
        // Show the radius once the root is laid out, unless a ride holds the camera.
        if (binding.root.isLaidOut && !binding.root.isLayoutRequested) {
            if (activeRide == null) showRadius()
        } else binding.root.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: android.view.View,
                l: Int,
                t: Int,
                r: Int,
                b: Int,
                ol: Int,
                ot: Int,
                or: Int,
                ob: Int,
            ) {
                // The listener removes itself first, so the radius is fitted only on the first
                // layout and later relayouts don't reset the camera.
                v.removeOnLayoutChangeListener(this)
                if (activeRide == null) showRadius()
            }
        })
        binding.btnRadius.setOnClickListener { showRadiusMenu() }
        capTopBarWidth()
        binding.fabLocate.setOnClickListener { centerOnMe() }

        renderVoiceButton()
        binding.btnVoice.setOnClickListener {
            Voice.enabled = !Voice.enabled
            renderVoiceButton()
            toast(getString(if (Voice.enabled) R.string.voice_on else R.string.voice_off))
            if (Voice.enabled) Voice.say(getString(R.string.voice_on))
        }
        TooltipCompat.setTooltipText(binding.btnDriverSpace, getString(R.string.client_driver_space))
        binding.btnDriverSpace.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        binding.btnRideCancel.setOnClickListener { cancelRide() }
        binding.btnOrderNow.setOnClickListener {
            if (activeRide != null) toast(getString(R.string.client_has_ride)) else showOrderSheet(null)
        }
        binding.btnRideShare.setOnClickListener { shareRide() }
        binding.btnRideRaise.setOnClickListener { raiseOffer() }
        binding.btnCounterAccept.setOnClickListener { answerCounter(true) }
        binding.btnCounterRefuse.setOnClickListener { answerCounter(false) }
        binding.btnRideAlert.setOnClickListener { showAlert() }
        binding.btnRideCall.setOnClickListener {
            activeRide?.driver?.phone?.let { dial(it) }
        }

        if (!Perms.hasLocation(this)) permissionLauncher.launch(Perms.LOCATION)

        // repeatOnLifecycle cancels this loop when the activity drops below STARTED and relaunches
        // it on the next start. Polling therefore runs every 4 s only while visible, and the first
        // poll happens immediately.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    pollRideAndNearby()
                    delay(4_000)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        map?.onStart()
        // This is paired with removeLocationUpdates in onStop, so GPS runs only while the screen
        // is started.
        startLocation()
    }

    override fun onResume() {
        super.onResume()
        map?.onResume()
    }

    override fun onPause() {
        map?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Updates are removed before the map stops, so no fix reaches the map after it has
        // stopped.
        fused.removeLocationUpdates(locationCallback)
        map?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map?.onLowMemory()
    }

    override fun onDestroy() {
        map?.onDestroy()
        // Clearing map makes onMyLocation return early for any fix delivered after destruction.
        map = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map?.onSaveInstanceState(outState)
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // This runs once the permission dialog closes. Location starts only if it was granted; a
        // refusal leaves the screen without a position.
        if (Perms.hasLocation(this)) startLocation()
    }

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        if (!Perms.hasLocation(this)) return
        // This requests a fix about every 8 s at balanced accuracy, accepting fixes as often as
        // every 4 s when other apps obtain them.
        val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 8_000)
            .setMinUpdateIntervalMillis(4_000)
            .build()
        // The permission can be revoked between the check above and these calls, so a
        // SecurityException is swallowed and the screen stays without location.
        try {
            fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            // The cached last fix can be null on a fresh device, in which case it is ignored and
            // the first callback result is used instead.
            fused.lastLocation.addOnSuccessListener { it?.let(::onMyLocation) }
        } catch (_: SecurityException) {
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // The callback runs on the main looper, so onMyLocation can touch views and fields
            // without synchronisation.
            result.lastLocation?.let(::onMyLocation)
        }
    }

    /** Called on every GPS fix: keeps "my position" current and centres the map once. */
    private fun onMyLocation(loc: Location) {
        myPoint = loc.latitude to loc.longitude
        val m = map ?: return
        m.setMe(loc.latitude, loc.longitude)
        // The camera is moved automatically only on the first fix of this activity instance. Later
        // fixes just move the "me" marker.
        if (!centeredOnMe) {
            centeredOnMe = true
            // Without a ride, open on the radius once laid out; with one, centre on me.
            if (activeRide == null) {
                // activeRide is checked again inside doOnLayout, because a poll may load a ride
                // before layout and that ride then owns the camera.
                binding.root.doOnLayout { if (activeRide == null) showRadius() }
            } else m.animateTo(loc.latitude, loc.longitude)
        }
    }

    /** The "me" button: shows the radius, or centres on me during a ride. */
    private fun centerOnMe() {
        // Without any fix yet, the button only shows a toast.
        val p = myPoint ?: return toast(getString(R.string.client_no_gps))
        // No ride → redraw the radius around me.
        if (activeRide == null) showRadius() else map?.animateTo(p.first, p.second)
    }

    /**
     * Any value not listed gets the 5 km label, matching the fallback used for radiusKm.
     */
    private fun radiusLabel(km: Int): String = getString(
        when (km) {
            1 -> R.string.radius_1
            2 -> R.string.radius_2
            10 -> R.string.radius_10
            20 -> R.string.radius_20
            50 -> R.string.radius_50
            else -> R.string.radius_5
        },
    )

    private fun renderRadius() {
        binding.btnRadius.text = radiusLabel(radiusKm)
    }

    companion object {
        private const val OFFER_MAX_X = 3
        private const val OFFER_STEP = 100
        private const val ROUTE_REFRESH_MS = 20_000L
        private const val TOP_BAR_MAX_DP = 440
        private val RADII = setOf(1, 2, 5, 10, 20, 50)
    }
}
