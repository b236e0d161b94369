package com.alvalia.drive.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.Coil
import coil.load
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.ClientRide
import com.alvalia.drive.data.FareQuote
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityClientBinding
import com.alvalia.drive.databinding.ItemDriverBinding
import com.alvalia.drive.databinding.SheetOrderBinding
import com.alvalia.drive.util.DriverMarkerLayer
import com.alvalia.drive.util.Format
import com.alvalia.drive.util.MapLayers
import com.alvalia.drive.util.Notif
import com.alvalia.drive.util.Perms
import com.alvalia.drive.util.PlaceAutocomplete
import com.alvalia.drive.util.SicosMap
import com.alvalia.drive.util.Spoken
import com.alvalia.drive.util.Voice
import com.alvalia.drive.util.applySystemBarsPadding
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The rider's screen: a full-screen map, the current ride, and a bottom sheet of the
 * drivers in range.
 */
class ClientActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClientBinding
    internal lateinit var session: Session
    private lateinit var fused: FusedLocationProviderClient

    private var map: SicosMap? = null
    private var centeredOnMe = false
    private var passedBottomInset = 0
    private var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    /** The last known position, recentred on demand. */
    private var myPoint: Pair<Double, Double>? = null

    /** The selected search radius, in km. */
    internal var radiusKm = 5

    /** The drivers in range. */
    private var nearby: List<NearbyDriver> = emptyList()

    /** The driver markers on the map. */
    private lateinit var driverLayer: DriverMarkerLayer

    /** Signature of the list last rendered. */
    private var listSignature = ""

    /** The driver photo currently shown. */
    private var shownDriverPhoto: String? = null

    private var activeRide: ClientRide? = null

    private var lastRideDriverId: Int? = null
    private var lastRideStatus: String? = null

    private var navInset = 0

    // trajet de la course en cours, rafraîchi périodiquement
    private var routeKey: String? = null      // "<rideId>:<status>"
    private var routeJob: Job? = null
    private var routeAtMs = 0L
    private var routeFitted: String? = null   // dernier trajet auto-cadré (recentre si ça change)
    private var routeDestEnd: Pair<Double, Double>? = null  // fin du tracé en course (= la destination)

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
        // it on the next start. Polling therefore runs only while visible, and the first poll
        // happens immediately.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                pollOnCreate()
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

    private fun showRadiusMenu() {
        val popup = PopupMenu(this, binding.btnRadius)
        // Item ids are the km values, which lets setRadius and findItem use them directly.
        RADII.sorted().forEachIndexed { i, km ->
            popup.menu.add(0, km, i, radiusLabel(km))
        }
        // radio (single-check) group so only one radius is ever selected
        popup.menu.setGroupCheckable(0, true, true)
        popup.menu.findItem(radiusKm)?.isChecked = true
        popup.setOnMenuItemClickListener { item ->
            setRadius(item.itemId)
            true
        }
        popup.show()
    }

    private fun setRadius(km: Int) {
        // Ignores any id that is not a preset.
        if (km !in RADII) return
        if (km == radiusKm) {
            // re-fit only; no change
            showRadius()
            return
        }
        radiusKm = km
        renderRadius()
        showRadius()
        session.radiusKm = km
        lifecycleScope.launch {
            try {
                refreshNearby()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // refresh failures are ignored; the radius change itself stands
            }
        }
    }

    private fun showCount(text: String, colorRes: Int, hint: String? = null) {
        binding.tvCount.text = text
        binding.dotStatus.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
        binding.tvHint.text = hint ?: ""
        binding.tvHint.visibility = if (hint.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The top card is full-width; cap it to a max so it doesn't stretch on wide screens. */
    private fun capTopBarWidth() {
        val overlay = binding.overlay
        fun apply() {
            val lp = binding.cardTop.layoutParams as FrameLayout.LayoutParams
            val maxPx = (TOP_BAR_MAX_DP * resources.displayMetrics.density).toInt()
            val available = overlay.width - overlay.paddingLeft - overlay.paddingRight -
                lp.marginStart - lp.marginEnd
            // Only reassigns the params when the width differs, avoiding a repeated relayout.
            if (available > maxPx && lp.width != maxPx) {
                lp.width = maxPx
                lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                binding.cardTop.layoutParams = lp
            }
        }
        if (overlay.isLaidOut && !overlay.isLayoutRequested) apply()
        else overlay.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, oR: Int, ob: Int) {
                // Runs once; the listener detaches itself before applying.
                v.removeOnLayoutChangeListener(this); apply()
            }
        })
    }

    private fun showRadius() {
        val (lat, lng) = searchLatLng()
        // One degree of latitude is taken as about 111 km.
        val dLat = radiusKm / 111.0
        // Longitude degrees shrink with cos(lat); the 0.05 floor keeps the divisor nonzero near
        // the poles. At lat 60 with 5 km, dLat ≈ 0.045 and dLng ≈ 0.090.
        val dLng = radiusKm / (111.0 * max(0.05, cos(Math.toRadians(lat))))
        val sw = lat - dLat to lng - dLng
        val ne = lat + dLat to lng + dLng
        val margin = (16 * resources.displayMetrics.density).toInt()
        // Clear the top status card AND the bottom results sheet, so the whole radius square
        // fits in the visible map and its edges aren't hidden behind either. Position-agnostic:
        // measure against the map’s top in window coords, so it works regardless of layout.
        val mapTop = IntArray(2).also { binding.map.getLocationInWindow(it) }.let { it[1] }
        val cardBottom = IntArray(2).also { binding.cardTop.getLocationInWindow(it) }.let { it[1] } +
            binding.cardTop.height
        // Top padding is how far the card's bottom reaches into the map, plus a margin. It is zero
        // when the card does not overlap the map.
        val topPad = max(0, cardBottom - mapTop + margin)
        // The bottom padding never drops below four margins, even when the sheet is hidden.
        map?.showWhole(listOf(sw, ne), topPad, max(margin * 4, sheetVisibleHeight() + margin))
    }

    private fun setupDriversSheet() {
        val b = BottomSheetBehavior.from(binding.sheetDrivers)
        sheetBehavior = b
        // The behavior adds no gesture inset of its own, because the insets listener below adds it
        // to the peek instead.
        b.isGestureInsetBottomIgnored = true
        b.state = BottomSheetBehavior.STATE_COLLAPSED
        val basePeek = resources.getDimensionPixelSize(R.dimen.sheet_peek)

        // Absorb the gesture-nav bar into the sheet AND widen the peek by it, so the rest state
        // shows exactly a fixed “just drag up” number (not a number + the whole drawer).
        ViewCompat.setOnApplyWindowInsetsListener(binding.sheetDrivers) { v, insets ->
            passedBottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, passedBottomInset)
            b.peekHeight = basePeek + passedBottomInset
            followSheet()
            insets
        }
        // Forces a dispatch, so the listener runs even if insets were already applied.
        ViewCompat.requestApplyInsets(binding.sheetDrivers)

        b.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) { followSheet() }
            override fun onSlide(bottomSheet: View, slideOffset: Float) { followSheet() }
        })
        binding.sheetDrivers.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> followSheet() }
    }

    /** Visible sheet height measured from the app's bottom edge (NAV-bar inclusive). */
    private fun sheetVisibleHeight(): Int {
        val s = binding.sheetDrivers
        // Before the first layout the root height is 0, so the sheet counts as not visible.
        if (s.visibility != View.VISIBLE || binding.root.height == 0) return 0
        return (binding.root.height - s.top).coerceAtLeast(0)
    }

    /** Lift the bottom bar above the visible part of the sheet, minus the nav-bar inset,
     *  never more than 60% of the root height. */
    private fun followSheet() {
        // The nav-bar inset is subtracted because the sheet's bottom padding already absorbs it.
        val live = (sheetVisibleHeight() - passedBottomInset).coerceAtLeast(0).toFloat()
        val cap = binding.root.height * 0.60f
        binding.bottomBar.translationY = -minOf(live, cap)
    }

    /** Show/hide the drivers sheet; collapse it again when shown. */
    private fun showDriversSheet(show: Boolean) {
        binding.sheetDrivers.visibility = if (show) View.VISIBLE else View.GONE
        // Each show starts from the collapsed state.
        if (show) sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        followSheet()
    }

    /**
     * Liste triée : commandables d'abord, puis avec engin, puis par distance.
     * Les lignes ne sont reconstruites que si la signature de la liste change.
     */
    private fun renderDriverList(list: List<NearbyDriver>) {
        // False sorts before true, so negating each flag puts orderable drivers first, then those
        // with an engin, then the nearest.
        val ordered = list.sortedWith(
            compareBy({ !it.orderable }, { !it.hasEngin }, { it.distanceM }),
        )
        val free = ordered.count { it.orderable }
        binding.tvSheetTitle.text = if (free == 0) {
            getString(R.string.sheet_none)
        } else {
            getString(R.string.sheet_count, free)
        }

        // Distance enters the signature in 10 m steps, so 1234 m and 1239 m both give 123 and
        // small GPS drift does not rebuild the rows.
        val signature = ordered.joinToString("|") {
            "${it.id}:${it.distanceM / 10}:${it.busy}:${it.hasEngin}:${it.motoNo}:${it.photo}:${it.pickupFeeXaf}"
        }
        // The title above is set before this check, so it stays current even when the rows are
        // kept.
        if (signature == listSignature) return
        listSignature = signature

        val box = binding.listDrivers
        box.removeAllViews()
        for (d in ordered) {
            val row = ItemDriverBinding.inflate(layoutInflater, box, false)
            row.tvRowTitle.text = SicosMap.label(d.court)
            val no = d.motoNo
            row.tvRowSub.text = when {
                !d.hasEngin -> getString(R.string.row_no_engin, d.name)
                no != null && d.vehicleType == "MOTO" -> getString(R.string.row_moto, no, d.name)
                no != null -> getString(R.string.row_vehicle, no, d.name)
                else -> getString(R.string.row_plain, d.vehicle, d.name)
            }
            row.tvRowDist.text = Format.distanceM(d.distanceM)
            row.tvRowState.text = getString(
                when {
                    !d.hasEngin -> R.string.row_no_engin_state
                    d.busy -> R.string.row_busy
                    else -> R.string.row_free
                },
            )
            row.tvRowState.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (d.orderable) R.color.sicos_green else R.color.sicos_grey,
                ),
            )
            // A zero fee hides the fee line, as does a driver that cannot be ordered.
            if (d.orderable && d.pickupFeeXaf > 0) {
                row.tvRowFee.text = getString(R.string.row_fee, Format.fcfa(d.pickupFeeXaf))
                row.tvRowFee.visibility = View.VISIBLE
            } else {
                row.tvRowFee.visibility = View.GONE
            }
            row.root.alpha = if (d.orderable) 1f else 0.55f

            // Photo du conducteur, recadrée en cercle.
            d.photo?.let { photo ->
                row.imgRow.load(photo) {
                    crossfade(true)
                    placeholder(R.drawable.ic_person)
                    error(R.drawable.ic_person)
                    transformations(CircleCropTransformation())
                }
            }

            // Tapper une ligne = tapper le conducteur sur la carte.
            row.root.setOnClickListener { onListPick(d) }
            box.addView(row.root)
        }
    }

    private fun onListPick(d: NearbyDriver) {
        map?.animateTo(d.lat, d.lng)
        // Collapses the sheet so the map and the tapped driver stay visible.
        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        onDriverTapped(d.id)
    }

    /** Point autour duquel on cherche : GPS réel, puis centre carte, sinon centre par défaut. */
    private fun searchLatLng(): Pair<Double, Double> =
        myPoint ?: map?.center() ?: (SicosMap.DEFAULT_CENTER.latitude to SicosMap.DEFAULT_CENTER.longitude)

    /**
     * Au premier tour, reprend une course en attente ; ensuite rafraîchit la
     * course ou les conducteurs proches, toutes les 4 s / 6 s. Les erreurs ne
     * sont affichées que hors course.
     */
    internal suspend fun pollLoop() {
        var first = true
        while (true) {
            try {
                if (first) {
                    // Cleared before resumeRide runs, so a failed resume is not retried on later
                    // rounds.
                    first = false
                    resumeRide()
                }
                if (activeRide != null) refreshRide() else refreshNearby()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (activeRide == null) {
                    showCount(getString(R.string.client_error_short), R.color.sicos_red, e.message)
                }
            } catch (e: Exception) {
                if (activeRide == null) {
                    showCount(getString(R.string.client_error_short), R.color.sicos_red, getString(R.string.error_generic))
                }
            }
            // The interval is picked after the round, so a ride started during it already gets the
            // 4 s pace.
            delay(if (activeRide != null) 4_000L else 6_000L)
        }
    }

    /** Charge les conducteurs proches dans le rayon choisi. */
    private suspend fun refreshNearby() {
        val (lat, lng) = searchLatLng()
        val list = Api.nearby(lat, lng, radiusKm.toDouble())
        // A ride may have started while the request was suspended; the stale list is then dropped
        // without touching the map or the rows.
        if (activeRide != null) return // une course a commencé entre-temps
        nearby = list
        driverLayer.render(list)
        renderDriverList(list)

        val free = list.count { it.orderable }
        when {
            // Sans position GPS, on le signale.
            myPoint == null -> showCount(
                getString(R.string.client_no_gps_short),
                R.color.sicos_grey,
                getString(R.string.client_no_gps_hint),
            )
            // Reached only with a GPS fix; without one the no-GPS message wins even when drivers
            // were found around the map center or the default center.
            free == 0 -> showCount(
                getString(R.string.client_none_short),
                R.color.sicos_grey,
                getString(R.string.client_none_hint),
            )
            else -> showCount(resources.getQuantityString(R.plurals.client_free, free, free), R.color.sicos_green)
        }
    }

    /** Tap sur une pastille → même feuille de commande que la liste. */
    private fun onDriverTapped(driverId: Int) {
        // A driver id unknown to the marker layer is ignored without any message.
        val d = driverLayer.get(driverId) ?: return
        when {
            activeRide != null -> toast(getString(R.string.client_has_ride))
            !d.hasEngin -> AlertDialog.Builder(this)
                .setTitle(R.string.client_no_engin_title)
                .setMessage(getString(R.string.client_driver_no_engin, d.name))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            d.busy -> toast(getString(R.string.client_driver_busy))
            else -> showOrderSheet(d)
        }
    }

    /** @param driver d'où vient l'intention de commander (ou null : commande automatique). */
    private fun showOrderSheet(driver: NearbyDriver?) {
        val sheet = SheetOrderBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheet.root)
        // The sheet opens fully, and because the collapsed state is skipped, dragging it down
        // hides it directly.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        // Chauffeurs commandables, le plus proche d'abord.
        val free = nearby.filter { it.orderable }.sortedWith(ClientActivityShowOrderSheetComparator())

        if (driver != null) {
            sheet.tvDriverName.text = getString(R.string.order_title, driver.name)
            sheet.tvDriverMeta.text = getString(R.string.order_meta, driver.vehicle, driver.court)
            sheet.tvDriverDistance.text =
                getString(R.string.order_distance, Format.distanceM(driver.distanceM))
            driver.photo?.let { sheet.imgDriver.load(it) {
                crossfade(true)
                placeholder(R.drawable.ic_person)
                error(R.drawable.ic_person)
                transformations(CircleCropTransformation())
            } }
            Voice.say("Commander à ${driver.name}, ${driver.vehicle.lowercase()}, numéro ${driver.court}, à ${Spoken.distance(driver.distanceM)}. Indiquez où vous êtes, puis votre destination.")
        } else {
            // Commande automatique : le libre le plus proche reçoit la demande.
            sheet.imgDriver.setImageResource(R.drawable.moto_online)
            sheet.tvDriverName.setText(R.string.order_auto_title)
            sheet.tvDriverMeta.text = getString(R.string.order_auto_meta, free.size, radiusKm)
            sheet.tvDriverDistance.text =
                free.firstOrNull()?.let { getString(R.string.order_auto_nearest, Format.distanceM(it.distanceM)) }
                    ?: getString(R.string.order_auto_none)
            // Plusieurs types de véhicule autour : le passager précise le sien.
            val vehicles = free.map { it.vehicleType }.toSet()
            if (vehicles.size > 1) {
                sheet.chipVehicle.isVisible = true
                sheet.setupVehicleChips(vehicles)
            }
            Voice.say("Commander une course. Le conducteur libre le plus proche recevra votre demande. Indiquez où vous êtes, puis votre destination.")
        }
        // Service par défaut : la course.
        sheet.chipService.check(R.id.chip_course)
        sheet.etName.setText(session.clientName ?: "")
        sheet.etPhone.setText(session.clientPhone ?: "")

        // Saisie de lieu : l'adresse est proposée au fil de la frappe,
        // autour du point de recherche.
        val pickupAc = PlaceAutocomplete(sheet.etPickup, lifecycleScope) { searchLatLng() }
        val destAc = PlaceAutocomplete(sheet.etDest, lifecycleScope) { searchLatLng() }
        // Le prix conseillé (null = pas encore estimé) et le montant
        // additionnel proposé au conducteur.
        val advised = Ref.ObjectRef<Int?>()
        val extra = Ref.IntRef()
        // Supplément d'approche et distance jusqu'au départ retenu.
        val pickupFee = Ref.IntRef()
        val pickupM = Ref.IntRef()

        val fareJob = Ref.ObjectRef<Job?>()
        // Destination, départ ou véhicule choisi → nouvelle estimation du tarif.
        val onVehicle = OrderChipListener(fareJob, pickupAc, sheet, this, advised, destAc, pickupFee, pickupM, driver, extra, free)
        fun refreshFare() = onVehicle.onCheckedChanged(sheet.chipVehicle, sheet.chipVehicle.checkedChipIds)

        // Offre : pas de 100 FCFA au-dessus du prix conseillé, dans les deux sens.
        sheet.btnOfferMinus.setOnClickListener { extra.element = max(0, extra.element - OFFER_STEP); renderOffer(advised, sheet, extra, pickupFee, driver, pickupM) }
        sheet.btnOfferPlus.setOnClickListener { extra.element += OFFER_STEP; renderOffer(advised, sheet, extra, pickupFee, driver, pickupM) }
        pickupAc.onPickedChange = { refreshFare() }
        destAc.onPickedChange = { refreshFare() }
        sheet.chipVehicle.setOnCheckedStateChangeListener(onVehicle)

        // Dernière destination : pré-remplie avec le dernier supplément proposé.
        session.lastDest?.let { last ->
            extra.element = session.lastExtra
            // Coordonnées connues : on pose directement le point.
            if (last.lat.isNaN().not() && last.lng.isNaN().not()) destAc.fill(listOf(last))
            else destAc.fillText(last.name) // avec le nom suffit
        }

        // À la fermeture : arrêt des recherches et de l'estimation en cours.
        dialog.setOnDismissListener { pickupAc.cancel(); destAc.cancel(); fareJob.element?.cancel() }
        // Icône de fin du champ départ : position actuelle.
        sheet.tilPickup.setEndIconOnClickListener { fillPickupHere(sheet, pickupAc) }

        // Price, extra and vehicle are read when the button is clicked. The advised price is
        // still null if no estimate has succeeded.
        sheet.btnOrder.setOnClickListener(OrderConfirmListener(sheet, this, pickupAc, destAc, advised, extra, driver, dialog, free))
        // The first estimate runs after the listeners and the prefill are in place, so a restored
        // destination is priced as well.
        refreshFare()
        dialog.show()
    }

    /** Offre proposée au conducteur et total avec le supplément d'approche, d'après le devis. */
    internal fun renderOffer(
        advised: Ref.ObjectRef<Int?>, sheet: SheetOrderBinding, extra: Ref.IntRef,
        pickupFee: Ref.IntRef, driver: NearbyDriver?, pickupM: Ref.IntRef,
    ) {
        // Composante départ : supplément d'approche et total avec l'offre.
        fun renderTotal() {
            // Without an approach fee, both the pickup line and the total stay hidden, even when
            // an advised price is known.
            if (pickupFee.element <= 0) {
                sheet.tvOrderPickup.isVisible = false
                sheet.tvOrderTotal.isVisible = false
                return
            }
            sheet.tvOrderPickup.text = getString(
                if (driver == null) R.string.order_supp_auto else R.string.order_supp,
                Format.distanceM(pickupM.element), Format.fcfa(pickupFee.element),
            )
            sheet.tvOrderPickup.isVisible = true
            val adv = advised.element
            if (adv != null) {
                sheet.tvOrderTotal.text = getString(
                    R.string.order_total, Format.fcfa(adv + extra.element + pickupFee.element),
                    Format.fcfa(adv + extra.element), Format.fcfa(pickupFee.element),
                )
                sheet.tvOrderTotal.isVisible = true
            } else sheet.tvOrderTotal.isVisible = false
        }

        val adv = advised.element
        if (adv == null) {
            sheet.rowOffer.isVisible = false
            sheet.tvOfferHint.isVisible = false
            renderTotal()
            return
        }
        val maxOffer = adv * OFFER_MAX_X
        // The offer is capped at three times the advised price, so extra stays within [0, 2 ×
        // advised]. For example, advised 1500 allows extra up to 3000. An advised price of
        // zero or less forces extra to 0.
        extra.element = extra.element.coerceIn(0, max(0, maxOffer - adv))
        sheet.rowOffer.isVisible = true
        sheet.tvOfferHint.isVisible = true
        sheet.tvOffer.text = if (extra.element == 0) getString(R.string.order_offer_same, Format.fcfa(adv))
            else getString(R.string.order_offer_more, Format.fcfa(adv + extra.element), Format.fcfa(extra.element))
        sheet.btnOfferMinus.isEnabled = extra.element > 0
        // Plus is enabled only while one more 100 step stays within the cap. With advised
        // 1500, extra 2900 still allows it (4500 ≤ 4500), but extra 3000 does not (4600 > 4500).
        sheet.btnOfferPlus.isEnabled = adv + extra.element + OFFER_STEP <= maxOffer
        renderTotal()
    }

    /** Types de véhicule proposés au client, restreints aux catégories disponibles. */
    private fun SheetOrderBinding.setupVehicleChips(types: Set<String>) {
        chipVehMoto.visibility = if ("MOTO" in types) View.VISIBLE else View.GONE
        chipVehTaxi.visibility = if ("TAXI" in types) View.VISIBLE else View.GONE
        // MOTO wins when both types are offered. With neither, both chips are hidden and
        // chip_veh_any is checked.
        chipVehicle.check(
            when {
                "MOTO" in types -> R.id.chip_veh_moto
                "TAXI" in types -> R.id.chip_veh_taxi
                else -> R.id.chip_veh_any
            }
        )
    }

    fun renderFare(q: FareQuote?): String {
        q ?: return getString(R.string.order_price_none)
        val core = getString(
            if (q.estimated) R.string.order_price_estimated else R.string.order_price,
            Format.fcfa(q.fareXaf), Format.distanceM(q.distanceM)
        )
        return if (q.night) "$core ${getString(R.string.order_price_night)}" else core
    }

    private fun fillPickupHere(sheet: SheetOrderBinding, ac: PlaceAutocomplete) {
        val p = myPoint ?: run { toast(getString(R.string.order_here_no_gps)); return }
        sheet.tilPickup.helperText = getString(R.string.order_here_searching)
        lifecycleScope.launch { fillPickupHere(p, ac, this@ClientActivity, sheet) }
    }

    private suspend fun resumeRide() {
        val r = Api.rideStatus(session.clientUid, session.activeRideId)
        // A ride that is missing or no longer active clears the stored id so it is not resumed
        // again.
        if (r != null && r.isActive) setRide(r) else session.activeRideId = 0
    }

    private suspend fun refreshRide() {
        val ride = activeRide ?: return
        val s = Api.rideStatus(session.clientUid, ride.rideId)
        // A null status also ends the ride, and endRide receives null.
        if (s != null && s.isActive) setRide(s) else endRide(s)
    }

    // ── Ride ────────────────────────────────────────────────────────────────

    internal fun setRide(ride: ClientRide) {
        // Both the previous status and driver id are read before being overwritten. The change
        // checks and the driver-switch announcement depend on the values from the previous call.
        val prevStatus = lastRideStatus
        val statusChanged = lastRideStatus != ride.status
        activeRide = ride
        lastRideStatus = ride.status
        session.activeRideId = ride.rideId
        val d = ride.driver
        // The previous driver id lets a dispatched pending ride detect that a different driver was
        // assigned between two updates.
        val prevDriverId = lastRideDriverId
        lastRideDriverId = d.id

        // On est en course : le formulaire et la liste des conducteurs s'effacent.
        binding.cardTop.visibility = View.GONE
        binding.cardRide.visibility = View.VISIBLE
        showDriversSheet(false)
        placeCompass()

        when (ride.status) {
            "pending" -> {
                if (ride.dispatch) {
                    binding.tvRideTitle.text = getString(R.string.ride_search_title)
                    binding.tvRideInfo.text = getString(R.string.ride_search_info, d.name, d.vehicle, d.court)
                    // Relance auto : on prévient qu'on a changé de conducteur.
                    if (prevStatus == "pending" && prevDriverId != null && prevDriverId != d.id) {
                        val km = ride.driverDistanceKm
                        // The distance is converted from km to whole metres, so 1.25 km is passed
                        // as 1250.
                        val dist = km?.let { ", à ${Spoken.distance((it * 1000).toInt())}" }.orEmpty()
                        val pickupWarn =
                            if (ride.pickupFeeXaf > 0) " Supplément conducteur éloigné : ${ride.pickupFeeXaf} francs." else ""
                        Voice.say("Le conducteur précédent n'est pas disponible. Demande envoyée à ${d.name}$dist.$pickupWarn")
                    }
                } else {
                    binding.tvRideTitle.text = getString(R.string.ride_pending_title, d.name)
                    binding.tvRideInfo.text = getString(R.string.ride_pending_info, ride.ttlS ?: 0)
                }
            }
            "accepted" -> {
                binding.tvRideTitle.text = getString(R.string.ride_accepted_title, d.name)
                binding.tvRideInfo.text = getString(R.string.ride_driver_info, d.vehicle, d.court)
            }
            else -> {
                binding.tvRideTitle.text = getString(R.string.ride_started_title, d.name)
                binding.tvRideInfo.text = getString(R.string.ride_driver_info, d.vehicle, d.court)
            }
        }

        // Distance du conducteur (jamais en attente, ni quand l'ETA est affichée).
        val dKm = ride.driverDistanceKm
        // This reads the ETA view's current visibility and does not set it. Distance is shown only
        // when it is known, the ride is not pending, and no ETA is visible.
        if (dKm != null && ride.status != "pending" && binding.tvRideEta.visibility != View.VISIBLE) {
            binding.tvRideDistance.text = getString(R.string.ride_driver_distance, Format.distanceKm(dKm))
            binding.tvRideDistance.visibility = View.VISIBLE
        } else {
            binding.tvRideDistance.visibility = View.GONE
        }

        // Appel du conducteur : seulement s'il a un numéro.
        val canCall = d.phone != null
        binding.btnRideCall.visibility = if (canCall) View.VISIBLE else View.GONE
        // Once the ride has started, cancelling is no longer offered.
        binding.btnRideCancel.visibility = if (ride.status == "started") View.GONE else View.VISIBLE

        showDriverIdentity(ride)

        // Prix : tarif ou offre du client, avec le supplément conducteur éloigné.
        val baseFare = ride.fareXaf
        val offer = ride.offerXaf
        val pickupFee = ride.pickupFeeXaf
        val total = ride.totalXaf
        if (baseFare != null) {
            // The client's offer is shown only when it is strictly above the base fare. An equal
            // or lower offer displays as the plain fare.
            val base = if (offer != null && offer > baseFare) {
                getString(R.string.ride_fare_offer, Format.fcfa(baseFare), Format.fcfa(offer))
            } else {
                getString(R.string.ride_fare, Format.fcfa(baseFare))
            }
            // The total line needs both a positive pickup fee and a known total. Otherwise only
            // the base line is shown.
            binding.tvRideFare.text = if (pickupFee > 0 && total != null) {
                "$base\n" +
                    getString(R.string.ride_fare_total, Format.fcfa(pickupFee), Format.fcfa(total))
            } else base
            binding.tvRideFare.visibility = View.VISIBLE
        } else if (pickupFee > 0) {
            binding.tvRideFare.text = getString(R.string.ride_pickup_only, Format.fcfa(pickupFee))
            binding.tvRideFare.visibility = View.VISIBLE
        } else binding.tvRideFare.visibility = View.GONE

        // Hausser son offre : en attente uniquement, sans contre-offre, et tant
        // qu'une hausse de 100 reste sous le plafond (3× le prix de base à défaut).
        val maxOffer = ride.offerMaxXaf ?: baseFare?.times(OFFER_MAX_X)
        binding.btnRideRaise.visibility =
            if (ride.status == "pending" && !ride.counterWaiting && baseFare != null && maxOffer != null &&
                (offer ?: baseFare) + OFFER_STEP <= maxOffer
            ) View.VISIBLE else View.GONE

        // This must run after the status text is set, because it may replace tvRideInfo with
        // counter-offer wording.
        showCounter(ride)

        // Conducteur sur la carte.
        val lat = d.lat
        val lng = d.lng
        if (lat != null && lng != null) {
            driverLayer.render(
                listOf(
                    NearbyDriver(
                        d.id, d.name, d.court, d.vehicleType, d.vehicle, d.photo,
                        lat, lng, 0, false, d.motoNo,
                    ),
                ),
            )
            // The map only recentres when the status actually changes. Repeated updates with the
            // same status leave the user's view alone.
            if (statusChanged && ride.status != "pending") map?.animateTo(lat, lng)
        } else driverLayer.render(emptyList())

        updateRideRoute(ride)
        showDestination(ride)
        announceRide(ride, prevStatus)
    }

    /** Contre-offre du conducteur : carte à accepter/refuser. */
    private fun showCounter(ride: ClientRide) {
        val counter = ride.counterXaf
        // Any missing piece hides the card. A refused counter on a non-dispatch pending ride keeps
        // its own info text.
        if (!ride.counterWaiting || counter == null) {
            binding.cardRideCounter.visibility = View.GONE
            // Prix décliné mais course maintenue.
            if (ride.status == "pending" && ride.counterState == "refused" && !ride.dispatch) {
                binding.tvRideInfo.text = getString(R.string.ride_counter_refused_info)
            }
            return
        }
        val d = ride.driver
        // The counter offer is compared with the client's offer, falling back to the base fare.
        val offer = ride.offerXaf ?: ride.fareXaf
        val pickupFee = ride.pickupFeeXaf
        val total = ride.counterTotalXaf
        binding.tvCounterTitle.text = getString(R.string.ride_counter_title, d.name)
        var detail = if (offer != null) {
            getString(R.string.ride_counter_price, Format.fcfa(counter), Format.fcfa(offer))
        } else {
            getString(R.string.ride_counter_price_only, Format.fcfa(counter))
        }
        if (pickupFee > 0 && total != null) {
            detail += "\n" + getString(R.string.ride_fare_total, Format.fcfa(pickupFee), Format.fcfa(total))
        }
        binding.tvCounterDetail.text = detail
        binding.tvCounterTtl.text = getString(R.string.ride_counter_ttl, ride.counterTtlS ?: 0)
        binding.btnCounterAccept.text =
            getString(R.string.ride_counter_accept_total, Format.fcfa(total ?: counter))
        if (!ride.dispatch) binding.tvRideInfo.text = getString(R.string.ride_counter_info)
        binding.cardRideCounter.visibility = View.VISIBLE
        // The key combines the ride and the amount. Each new counter amount buzzes and speaks
        // once, and repeats of the same amount stay silent.
        if (spoken.add("counter:${ride.rideId}:$counter")) {
            Notif.buzz(this)
            val from = offer?.let { ", au lieu de $it francs" }.orEmpty()
            val withPickup = if (pickupFee > 0 && total != null) {
                " Avec le supplément, total : $total francs."
            } else ""
            Voice.say("${d.name} propose son prix : $counter francs$from.$withPickup Acceptez ou refusez.")
        }
    }

    private fun answerCounter(accept: Boolean) {
        // Without an active ride there is nothing to answer.
        val ride = activeRide ?: return
        // Both buttons stay disabled while the request is in flight, which blocks a second answer.
        binding.btnCounterAccept.isEnabled = false
        binding.btnCounterRefuse.isEnabled = false
        lifecycleScope.launch {
            try {
                val updated = Api.answerCounter(session.clientUid, ride.rideId, accept)
                if (updated.isActive) setRide(updated) else endRide(updated)
                // The dispatch flag picks the refusal message: one wording when it is set, another
                // when it is not.
                if (!accept) toast(getString(
                    if (updated.dispatch) R.string.ride_counter_refused_next
                    else R.string.ride_counter_refused_done))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
                // A failed answer can still carry the ride's current state. Applying it keeps the
                // screen in step even though the request failed.
                e.json?.optJSONObject("ride")?.let { r ->
                    val u = ClientRide.fromJson(r)
                    if (u.isActive) setRide(u) else endRide(u)
                }
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                // This runs after success, error or ending the ride, so the buttons never stay
                // disabled.
                binding.btnCounterAccept.isEnabled = true
                binding.btnCounterRefuse.isEnabled = true
            }
        }
    }

    private fun showDriverIdentity(ride: ClientRide) {
        val d = ride.driver
        // Identité conducteur : dévoilée à l'acceptation seulement (jamais la course ouverte).
        val visible = ride.status == "accepted" || ride.status == "started"

        if (visible) {
            // On (re)charge la photo seulement quand l'URL change.
            binding.imgRideDriver.visibility = View.VISIBLE
            val photo = d.photo
            // After the photo is hidden the stored value is null, which never equals "", so
            // showing it again always reloads. A missing photo is stored as "", so the placeholder
            // is set only once.
            if (shownDriverPhoto != photo.orEmpty()) {
                shownDriverPhoto = photo.orEmpty()
                if (photo != null) {
                    Coil.imageLoader(binding.imgRideDriver.context).enqueue(
                        ImageRequest.Builder(binding.imgRideDriver.context)
                            .data(photo).target(binding.imgRideDriver)
                            .crossfade(true)
                            .placeholder(R.drawable.ic_person)
                            .error(R.drawable.ic_person)
                            .transformations(CircleCropTransformation())
                            .build()
                    )
                } else binding.imgRideDriver.setImageResource(R.drawable.ic_person)
            }
        } else {
            binding.imgRideDriver.visibility = View.GONE
            shownDriverPhoto = null
        }

        val plate = d.plate
        val moto = d.motoNo
        val isMoto = d.vehicleType == "MOTO"

        if (visible && plate != null) {
            binding.tvRidePlate.text = getString(R.string.ride_plate, plate)
            binding.tvRidePlate.visibility = View.VISIBLE
        } else binding.tvRidePlate.visibility = View.GONE
        if (visible && moto != null) {
            binding.tvRideMoto.text = getString(
                if (isMoto) R.string.ride_moto_badge else R.string.ride_vehicle_badge, moto)
            binding.tvRideMoto.visibility = View.VISIBLE
        } else binding.tvRideMoto.visibility = View.GONE

        // Ce que le client doit vérifier avant de monter : numéro, véhicule, plaque.
        if (ride.status == "accepted") {
            // The vehicle number takes priority, and the plate is appended when both exist. The
            // plate is used alone only when there is no number.
            val text = when {
                moto != null -> {
                    val label = getString(
                        if (isMoto) R.string.ride_check_moto_no
                        else R.string.ride_check_vehicle_no, moto)
                    val label2 = if (plate != null)
                        getString(R.string.ride_check_and_plate, label, plate) else label
                    getString(R.string.ride_check_vehicle, d.court, label2)
                }
                plate != null -> getString(R.string.ride_check_plate, d.court, plate)
                else -> getString(R.string.ride_check, d.court)
            }
            binding.tvRideCheck.text = text
            binding.tvRideCheck.visibility = View.VISIBLE
        } else binding.tvRideCheck.visibility = View.GONE

        // Raccourcis de sécurité : seulement quand le conducteur est connu.
        binding.rowSafety.visibility = if (visible) View.VISIBLE else View.GONE

    }

    /**
     * Pose — ou retire — la destination sur la carte. Seulement pendant le trajet : aux
     * coordonnées de la course, ou à défaut à l'extrémité de la route (routeDestEnd).
     */
    private fun showDestination(ride: ClientRide?) {
        // The pin shows only during the trip. A null destination clears the pin. routeDestEnd is
        // used only when the ride has no coordinates.
        val destination = when {
            ride == null || ride.status != "started" -> null
            ride.destLat != null && ride.destLng != null -> ride.destLat to ride.destLng
            else -> routeDestEnd
        }
        map?.setDestination(destination?.first, destination?.second)
    }

    /**
     * Annonce à voix haute le changement de statut (course acceptée, course démarrée),
     * puis l'approche du conducteur tant que la course est acceptée.
     */
    private fun announceRide(ride: ClientRide, previousStatus: String?) {
        val d = ride.driver
        val who = if (d.vehicleType == "MOTO") "Votre moto-taxi" else "Votre conducteur"
        // A null previous status means there was no earlier state to compare with, so no status
        // message is spoken. The approach check below still runs.
        if (previousStatus != null && previousStatus != ride.status) {
            when (ride.status) {
                "accepted" -> {
                    val counterAccepted = if (ride.counterState == "accepted" && ride.counterXaf != null)
                        "Prix de ${ride.counterXaf} francs accepté. " else ""
                    val numero = d.motoNo?.let {
                        ", et le numéro de ${if (d.vehicleType == "MOTO") "moto" else "véhicule"} ${Spoken.code(it)}"
                    } ?: ""
                    Voice.say(
                        "${counterAccepted}${d.name} a accepté votre course. Il vient vers vous. " +
                            "Avant de monter, vérifiez le numéro ${d.court} sur la chasuble du conducteur$numero."
                    )
                }
                "started" -> {
                    val dest = Spoken.label(ride.destLabel)
                    Voice.say(
                        if (dest == null) "Course démarrée. Bonne route."
                        else "Course démarrée. Bonne route vers $dest."
                    )
                }
            }
        }
        // Approche : deux paliers (300 m, 60 m), chacun annoncé une seule fois par course.
        val metres = ride.driverDistanceKm?.times(1000)?.toInt()
        // toInt truncates, so 0.0649 km gives 64 m, which counts as near but not arrived. A null
        // distance skips both stages.
        if (ride.status == "accepted" && metres != null) {
            when {
                // Each key is added at most once per ride, so each stage is spoken only once.
                // Reaching 60 m first also marks the 300 m stage as spoken, so a later reading
                // between 60 and 300 m does not say "near" after "arrived".
                metres <= 60 -> if (spoken.add("${ride.rideId}:arrived")) {
                    spoken.add("${ride.rideId}:near")
                    Voice.say("$who est arrivé. Regardez autour de vous.")
                }
                metres <= 300 -> if (spoken.add("${ride.rideId}:near"))
                    Voice.say("$who est tout près, à ${Spoken.distance(metres)}.")
            }
        }
    }

    /** Ligne du trajet en direct + temps restant. Avant prise en charge : conducteur → client.
     *  Une fois la course commencée : le trajet restant de la course vers la destination. */
    private fun updateRideRoute(ride: ClientRide) {
        // Only "accepted" and "started" have a route. Any other status drops the line and ETA, but
        // only if something was shown or pending.
        if (ride.status != "accepted" && ride.status != "started") {
            if (routeKey != null || routeJob != null) clearRideRoute(); return
        }
        val key = "${ride.rideId}:${ride.status}"
        // A new ride or stage cancels the pending fetch. Otherwise the guard below would block the
        // new key until the old request ends.
        if (routeKey != null && routeKey != key) clearRideRoute()   // changement d'étape
        // At most one route request is in flight at a time.
        if (routeJob?.isActive == true) return
        // The same ride and stage is refetched at most every 20 s.
        if (routeKey == key && SystemClock.elapsedRealtime() - routeAtMs < ROUTE_REFRESH_MS) return

        routeJob = lifecycleScope.launch {
            try {
                val r = Api.rideRoute(session.clientUid, ride.rideId)
                // The ride may have ended or changed stage while the request was running. A result
                // for an older key is dropped without touching the map.
                val cur = activeRide ?: return@launch
                if ("${cur.rideId}:${cur.status}" != key) return@launch
                // The time is stamped even when there is no route, so a null answer is also
                // throttled for 20 s.
                routeKey = key; routeAtMs = SystemClock.elapsedRealtime()
                if (r == null) {
                    map?.setRoute(null); binding.tvRideEta.visibility = View.GONE
                    binding.tvRouteCredit.visibility = View.GONE; return@launch
                }
                map?.setRoute(r.points)
                // En course, la fin du tracé est la destination.
                if (cur.status == "started") {
                    routeDestEnd = r.points.last(); showDestination(cur)
                }
                binding.tvRideEta.text = getString(
                    if (cur.status == "accepted") R.string.ride_eta_pickup else R.string.ride_eta_dest,
                    Format.duration(r.durationS), Format.distanceM(r.distanceM)
                )
                binding.tvRideEta.visibility = View.VISIBLE
                binding.tvRouteCredit.visibility = View.VISIBLE
                binding.tvRideDistance.visibility = View.GONE   // l'ETA remplace la distance
                // Cadrer la carte sur le trajet une fois par étape, et l'annoncer.
                if (routeFitted != key) {
                    // The key is set before framing, so the fit and spoken ETA happen once per
                    // stage, not on every 20 s refresh.
                    routeFitted = key; fitRoute(r.points)
                    Voice.say(
                        if (cur.status == "accepted")
                            "Il arrive dans environ ${Spoken.duration(r.durationS)}."
                        else
                            "Arrivée à destination dans environ ${Spoken.duration(r.durationS)}."
                    )
                }
                // annoncé une seule fois par course
                if (cur.status == "started" && r.distanceM <= 300 && spoken.add("${cur.rideId}:dest-near")) {
                    Voice.say("Vous approchez de votre destination.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Échec : on ne vide pas un trajet déjà tracé.
                routeKey = key; routeAtMs = SystemClock.elapsedRealtime()
            }
        }
    }

    /** Cadrer le trajet entre le panneau du haut et la card de course. Si ces panneaux
     *  laissent trop peu de carte, on réduit les marges : mieux vaut tout voir que l'élégance. */
    private fun fitRoute(points: List<Pair<Double, Double>>) {
        val m = map ?: return
        val dp = resources.displayMetrics.density
        val gap = (24 * dp).toInt()                    // marge entre un panneau et le trajet
        val loc = IntArray(2)
        binding.map.getLocationInWindow(loc); val mapTop = loc[1]
        binding.cardRide.getLocationInWindow(loc); val cardTop = loc[1]
        var top = binding.overlay.paddingTop + gap     // sous le panneau du haut
        // Bottom inset is the part of the map hidden behind the ride card, plus the gap. For
        // example, map top 0, height 2000, card top 1400 and density 3 give 2000 − 1400 + 72 =
        // 672.
        var bottom = mapTop + binding.map.height - cardTop + gap   // au-dessus de la card de course
        val minVisible = (120 * dp).toInt()
        // For example, density 2, map 600, top 248 and bottom 348 leave 4 px. This gives top 48
        // and bottom max(600 − 48 − 240, 48) = 312, so 240 px stay visible.
        if (binding.map.height - top - bottom < minVisible) {      // pas de place ? on renonce à l'élégance
            top = gap
            bottom = (binding.map.height - top - minVisible).coerceAtLeast(gap)
        }
        m.showWhole(points, top.coerceAtLeast(0), bottom.coerceAtLeast(0))
    }

    private fun clearRideRoute() {
        // Resetting routeFitted makes the next stage reframe the map and announce again.
        routeJob?.cancel(); routeJob = null; routeKey = null; routeFitted = null; routeDestEnd = null
        map?.setRoute(null); binding.tvRideEta.visibility = View.GONE
        binding.tvRouteCredit.visibility = View.GONE
    }

    /** Arrêter le tracking et vider l'interface de la course. */
    private fun endRide(ride: com.alvalia.drive.data.ClientRide?) {
        // Clearing spoken lets the next ride announce "dest-near" again.
        clearRideRoute(); spoken.clear()
        // annonce vocale selon le motif de fin
        when (ride?.status) {
            "completed" -> Voice.say("Vous êtes arrivé. Merci d'avoir voyagé avec SICOS. À la prochaine.")
            "expired" -> Voice.say(
                if (ride?.dispatch == true) "Aucun conducteur n'a accepté pour le moment. Réessayez dans un instant."
                else "Pas de réponse du conducteur. Choisissez-en un autre sur la carte.")
            "cancelled" -> Voice.say("La course a été annulée.")
            "refused" -> Voice.say("Le conducteur ne peut pas vous prendre. Choisissez-en un autre sur la carte.")
        }
        // course terminée → on oublie la dernière destination
        if (ride?.status == "completed") { session.lastDest = null; session.lastExtra = 0 }
        activeRide = null; lastRideStatus = null; lastRideDriverId = null; shownDriverPhoto = null
        session.activeRideId = 0L
        showDestination(null)
        binding.cardRide.visibility = View.GONE
        binding.cardTop.visibility = View.VISIBLE
        showDriversSheet(true)
        driverLayer.render(emptyList())
        // Après le layout, on revient au rayon de recherche si aucune course n'a repris.
        // Posted so it runs after the layout changes above. It is skipped if a new ride started
        // meanwhile.
        binding.root.post {
            if (activeRide == null) showRadius()
        }

        // Dialogue de fin ; sauf course terminée, on propose une nouvelle demande.
        val message = when (ride?.status) {
            "completed" -> R.string.ride_end_completed
            "expired" -> if (ride?.dispatch == true) R.string.ride_end_none else R.string.ride_end_expired
            "cancelled" -> R.string.ride_end_cancelled
            "refused" -> R.string.ride_end_refused
            else -> null
        } ?: return
        // No dialog on an activity that is going away.
        if (isFinishing || isDestroyed) return
        val b = AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null)
        if (ride?.status != "completed") {
            b.setNeutralButton(R.string.ride_end_again) { _, _ -> showOrderSheet(null) }
        }
        b.show()
    }

    // ---------- Détail d'une course : annuler / surenchérir / partager ----------

    // Each action disables its button while the request runs and re-enables it afterwards.
    private fun cancelRide() {
        val ride = activeRide ?: return
        binding.btnRideCancel.isEnabled = false
        lifecycleScope.launch {
            try {
                Api.cancelRide(session.clientUid, ride.rideId)
                // Only runs once the server accepted the cancel; on failure the ride stays active.
                endRide(null)
                Voice.say("Course annulée.")
                toast(getString(R.string.ride_end_cancelled))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                binding.btnRideCancel.isEnabled = true
            }
        }
    }

    private fun raiseOffer() {
        val ride = activeRide ?: return
        // Without a fare there is no base to raise from, so nothing is sent.
        val fare = ride.fareXaf ?: return
        // Each tap raises by 100 over the current offer, or over the fare when no offer exists
        // yet: fare 1500 with no offer gives 1600, then 1700.
        val next = (ride.offerXaf ?: fare) + OFFER_STEP
        binding.btnRideRaise.isEnabled = false
        lifecycleScope.launch {
            try {
                val updated = Api.raiseOffer(session.clientUid, ride.rideId, next)
                // Records how far the server-accepted offer sits above the fare, e.g. 1700 - 1500
                // = 200; a null offer counts as the fare, giving 0.
                session.lastExtra = (updated.offerXaf ?: fare) - fare
                setRide(updated)
                // Falls back to the requested amount if the response carries no offer.
                toast(getString(R.string.ride_raise_done, Format.fcfa(updated.offerXaf ?: next)))
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.error_generic))
            } catch (e: Exception) {
                toast(getString(R.string.error_generic))
            } finally {
                binding.btnRideRaise.isEnabled = true
            }
        }
    }

    private fun shareRide() {
        val ride = activeRide ?: return
        binding.btnRideShare.isEnabled = false
        lifecycleScope.launch {
            try {
                val url = Api.shareRide(session.clientUid, ride.rideId)
                // Uses the ride captured at tap time, not whatever activeRide holds once the link
                // returns.
                sendWhatsApp(
                    "Je suis en course avec SICOS Drive : ${driverLine(ride)}.\n" +
                        "Suivez mon trajet en direct : $url",
                )
            } catch (e: ApiException) {
                toast(e.message ?: getString(R.string.share_failed))
            } catch (e: Exception) {
                toast(getString(R.string.share_failed))
            } finally {
                binding.btnRideShare.isEnabled = true
            }
        }
    }

    /** Ligne lisible décrivant le chauffeur, reprise dans le message d'alerte */
    private fun driverLine(ride: com.alvalia.drive.data.ClientRide): String {
        val d = ride.driver
        val moto = d.motoNo?.let {
            "${if (d.vehicleType == "MOTO") "moto n° " else "véhicule n° "}$it"
        }
        val plaque = d.plate?.let { "plaque $it" }
        // Null name, motoNo or plate are dropped; vehicle and court are always included.
        return listOfNotNull(d.name, d.vehicle.lowercase(), SicosMap.label(d.court), moto, plaque)
            .joinToString(", ")
    }

    /**
     * Alerte d'urgence. Le menu propose, dans l'ordre :
     *   1 · police (appel)
     *   2 · numéro de la course, s'il est connu (appel ou WhatsApp)
     *   3 · proches (WhatsApp, message pré-rempli)
     * Chaque choix enregistre aussi l'alerte côté serveur.
     */
    private fun showAlert() {
        // With no active ride, no menu is shown.
        val ride = activeRide ?: return
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        options += getString(R.string.alert_police, ride.policePhone)
        actions += {
            dial(ride.policePhone)
            raiseAlert(ride, "police") { }
        }

        // Both entries appear only when the ride has this number.
        ride.sicosPhone?.let { sicosPhone ->
            options += getString(R.string.alert_sicos_call)
            actions += {
                dial(sicosPhone)
                raiseAlert(ride, "sicos_call") { }
            }
            options += getString(R.string.alert_sicos_whatsapp)
            actions += {
                raiseAlert(ride, "sicos_whatsapp") { url ->
                    sendWhatsApp(alertText(ride, url), sicosPhone)
                }
            }
        }

        options += getString(R.string.alert_relative)
        actions += {
            raiseAlert(ride, "relative") { url -> sendWhatsApp(alertText(ride, url)) }
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.alert_title)
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(R.string.alert_close, null)
            .show()
    }

    /** Enregistre l'alerte côté serveur puis enchaîne (passe l'URL publique du lien de suivi). */
    private fun raiseAlert(
        ride: com.alvalia.drive.data.ClientRide,
        action: String,
        then: (shareUrl: String?) -> Unit,
    ) {
        // Position is read at tap time, so the alert carries the point known then, even if it
        // changes while the request runs.
        val p = myPoint
        lifecycleScope.launch {
            val url = try {
                Api.alert(
                    session.clientUid,
                    ride.rideId,
                    p?.first,
                    p?.second,
                    action,
                )
            } catch (e: CancellationException) {
                // Cancellation must pass through, or the generic catch below would swallow it and
                // run the follow-up after the scope is cancelled.
                throw e
            } catch (_: Exception) {
                // En cas d'échec, l'appel ou le partage part quand même, sans lien de suivi.
                null
            }
            // Runs whether the server call succeeded or not; url is null on failure.
            then(url)
        }
    }

    private fun alertText(ride: com.alvalia.drive.data.ClientRide, url: String?): String {
        val p = myPoint
        return buildString {
            append("ALERTE : j'ai besoin d'aide. Je suis en course SICOS Drive ")
            append("avec ").append(driverLine(ride)).append(".")
            if (p != null) {
                append("\nMa position : https://maps.google.com/?q=${p.first},${p.second}")
            }
            if (url != null) append("\nSuivi en direct : $url")
        }
    }

    /**
     * WhatsApp : avec un numéro → chat privé de ce numéro ; sans → partage de texte.
     * Tente wa.me puis redescend d'un cran plutôt que d'échouer.
     */
    private fun sendWhatsApp(text: String, phone: String? = null) {
        if (phone != null) {
            // wa.me attend le numéro en international, sans +, espaces ni tirets
            val msisdn = phone.filter { it.isDigit() }.let { d ->
                if (d.length == 9) "237$d" else d
            }
            val chat = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$msisdn?text=${Uri.encode(text)}"),
            )
            try {
                startActivity(chat)
                return
            } catch (_: ActivityNotFoundException) {
                // pas de WhatsApp / pas de navigateur → repli partage ci-dessous
            }
        }
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // WhatsApp first, then WhatsApp Business, then the system chooser.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                // The copy keeps the package off share, which the chooser below still uses.
                startActivity(Intent(share).setPackage(pkg))
                return
            } catch (_: ActivityNotFoundException) {
                // non installé → essai suivant
            }
        }
        try {
            startActivity(Intent.createChooser(share, getString(R.string.share_with)))
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.share_failed))
        }
    }

    private fun dial(phone: String) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
        } catch (_: ActivityNotFoundException) {
            // With no dialer, the number is shown so it can be dialed by hand.
            toast(phone)
        }
    }

    private fun renderVoiceButton() {
        binding.btnVoice.setIconResource(
            if (Voice.enabled) R.drawable.ic_volume_on else R.drawable.ic_volume_off
        )
        binding.btnVoice.contentDescription = getString(
            if (Voice.enabled) R.string.voice_menu_off else R.string.voice_menu_on
        )
    }

    /**
     * La boussole se place juste sous la carte du haut ; si celle-ci n'est pas
     * affichée, juste sous le padding haut de l'overlay.
     */
    private fun placeCompass() {
        val dp = resources.displayMetrics.density
        // For example, density 2.0 gives 24 px.
        val pad = (12 * dp).toInt()
        val top = binding.cardTop
        // Before layout a visible card still has zero height, so the overlay padding is used
        // instead.
        val targetTop = if (top.visibility == View.VISIBLE && top.height > 0) {
            top.bottom + pad
        } else {
            binding.overlay.paddingTop + pad
        }
        map?.setCompassTop(targetTop)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        private const val OFFER_MAX_X = 3
        private const val OFFER_STEP = 100
        private const val ROUTE_REFRESH_MS = 20_000L
        private const val TOP_BAR_MAX_DP = 440
        /** Selectable search-radius presets (km). */
        private val RADII = setOf(1, 2, 5, 10, 20, 50)

        // Véhicule voulu : celui du conducteur visé, le seul type présent, ou le choix du passager.
        internal fun wantedVehicle(driver: NearbyDriver?, sheet: SheetOrderBinding, free: List<NearbyDriver>): String? = when {
            driver != null -> driver.vehicleType
            // The chips stay hidden when free drivers share at most one type, so that single type
            // is used; with no free driver this gives null.
            !sheet.chipVehicle.isVisible -> free.map { it.vehicleType }.distinct().singleOrNull()
            else -> when (sheet.chipVehicle.checkedChipId) {
                R.id.chip_veh_moto -> "MOTO"
                R.id.chip_veh_taxi -> "TAXI"
                else -> null
            }
        }

        /** Nouvelle estimation du tarif (destination, départ ou véhicule choisi). */
        internal fun handleOrderChipChecked(
            fareJob: Ref.ObjectRef<Job?>, pickupAc: PlaceAutocomplete, sheet: SheetOrderBinding,
            activity: ClientActivity, advised: Ref.ObjectRef<Int?>, destAc: PlaceAutocomplete,
            pickupFee: Ref.IntRef, pickupM: Ref.IntRef, driver: NearbyDriver?, extra: Ref.IntRef,
            free: List<NearbyDriver>, group: ChipGroup, checkedIds: List<Int>,
        ) = with(activity) {
            // The previous estimate is cancelled so that a slower earlier response cannot
            // overwrite the fields for newer inputs.
            fareJob.element?.cancel()
            val dest = destAc.picked
            if (dest == null) {
                // Pas de destination qualifiée : aucun chiffre approximatif.
                sheet.tvOrderPrice.text = getString(R.string.order_price_need_dest)
                advised.element = null
                renderOffer(advised, sheet, extra, pickupFee, driver, pickupM)
            } else {
                sheet.tvOrderPrice.text = getString(R.string.order_price_loading)
            }
            // Sans signal, l'estimation part du mieux connu : le lieu de départ choisi.
            val pickupPlace = pickupAc.picked
            // The chosen pickup replaces the search point only when our own position is unknown.
            val (pLat, pLng) = if (myPoint == null && pickupPlace != null) pickupPlace.lat to pickupPlace.lng else searchLatLng()
            fareJob.element = lifecycleScope.launch {
                refreshFare(pLat, pLng, dest, driver, sheet, advised, pickupFee, pickupM, free, extra)
            }
        }

        /** Envoi de la commande : téléphone vérifié, champs lus, puis la demande part. */
        internal fun handleOrderConfirmClick(sheet: SheetOrderBinding, activity: ClientActivity, pickupAc: PlaceAutocomplete, destAc: PlaceAutocomplete, advised: Ref.ObjectRef<Int?>, extra: Ref.IntRef, d: NearbyDriver?, dialog: BottomSheetDialog, free: List<NearbyDriver>, view: View): Unit = with(activity) {
            val phone = Format.cleanPhone(sheet.etPhone.text?.toString().orEmpty())
            if (!Format.isValidPhone(phone)) {
                sheet.tvOrderError.text = getString(R.string.err_phone); sheet.tvOrderError.visibility = View.VISIBLE; return@with
            }
            val name = sheet.etName.text?.toString().orEmpty().trim()
            // Saved before the request, so they persist even if the order fails.
            session.clientName = name; session.clientPhone = phone
            val serviceType = when (sheet.chipService.checkedChipId) {
                // No checked chip, or an unknown one, falls back to COURSE.
                R.id.chip_colis -> "COLIS"; R.id.chip_livraison -> "LIVRAISON"; R.id.chip_autre -> "AUTRE"; else -> "COURSE"
            }
            val pickupLabel = sheet.etPickup.text?.toString().orEmpty().trim()
            val destLabel = sheet.etDest.text?.toString().orEmpty().trim()
            val note = sheet.etNote.text?.toString().orEmpty().trim()
            val pickupPlace = pickupAc.picked
            // With no GPS fix, the coordinates of the picked pickup place are used. Otherwise
            // searchLatLng() supplies them, and only the typed label describes the pickup.
            val (pLat, pLng) =
                if (myPoint == null && pickupPlace != null) (pickupPlace.lat to pickupPlace.lng)
                else searchLatLng()
            val dPlace = destAc.picked
            // Offre facultative : tarif conseillé plus le supplément choisi (null = tarif conseillé).
            val clientOffer = advised.element?.let { adv ->
                if (extra.element > 0) adv + extra.element else null
            }
            // Disabled while the request runs to block a second submission. Every failure path below
            // re-enables it, and success dismisses the sheet.
            sheet.btnOrder.isEnabled = false
            sheet.tvOrderError.visibility = View.GONE
            lifecycleScope.launch {
                requestOrder(name, phone, d, serviceType, note, dPlace, pickupLabel, destLabel, pLat, pLng, clientOffer, extra, sheet, dialog, free)
            }
        }
    }
}
