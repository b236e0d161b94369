package com.alvalia.drive.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.alvalia.drive.R
import com.alvalia.drive.data.NearbyDriver
import com.alvalia.drive.data.SatelliteConfig
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Map-driver for the shared base map: OpenFreeMap Liberty style, SICOS rich markers (symbol
 * layers — an image per vehicle state), route line, pickup/destination pins, optional satellite
 * basemap and camera control.
 */
class SicosMap(
    private val ctx: Context,
    private val view: MapView,
    savedInstanceState: Bundle?,
    /** Vehicle class when the logged-in driver owns an engine (driver menu) — null for the client
     *  app, which keeps the pickup-pin ME marker. */
    private val meVehicleType: String? = null,
    /** Short SICOS label drawn above the "me" puck; null = no text. Exactly like the other
     *  drivers' labels. */
    private val meLabel: String? = null,
) {
    private var style: Style? = null
    private var map: MapLibreMap? = null
    private var pendingTarget: LatLng? = null
    private var pendingZoom: Double? = null
    /** [showWhole] received before the style loaded — applied on the first style load. */
    private var pendingWhole: Triple<List<Pair<Double, Double>>, Int, Int>? = null

    private var me: LatLng? = null
    /** Claimed moto number drawn below the me puck; null → empty text. */
    private var meNo: String? = null
    /** Whether OUR engine is online for dispatch — greys the "me" puck (off) like a busy/offline
     *  driver. Default true. */
    private var meOnline: Boolean = true
    private var destination: LatLng? = null
    private var pickup: LatLng? = null
    private var route: List<Pair<Double, Double>>? = null
    /** Nearby drivers (rich markers) + tap callback (driver id). */
    private var drivers: List<NearbyDriver> = emptyList()
    var onDriverTap: ((Int) -> Unit)? = null

    /** Base-map satellite overlay (raster tiles) + the user's toggle. */
    private var satellite: SatelliteConfig? = null
    private var satelliteOn = false

    /** Derived bearing per driver/self from successive fixes — the moto facing fallback.
     *  Sentinel [ME_KEY] for the "me" puck so both share one tracker. */
    private val tracker = HeadingTracker()
    /** Driver id → drawing left (map bearing absorbed); me uses [meFacingLeft]. A bike is drawn
     *  mirrored when travelling the other way. */
    private val facingLeft = HashMap<Int, Boolean>()
    /** Bearing the map was at when facings were last applied — see [mapTurned]. */
    private var mapBearing = 0.0
    /** Me puck currently drawn facing left. */
    private var meFacingLeft = false
    /** Layers hidden while the satellite basemap is on (id → prior visibility). */
    private val hiddenForSat = HashMap<String, String>()
    /** Zoom-gesture switch; tap hit radius in screen px. */
    private var zoomByHand: Boolean = true
    private val density: Float = ctx.resources.displayMetrics.density
    private val tapRadiusPx = 14f * density

    init {
        view.onCreate(savedInstanceState)
        view.getMapAsync { m ->
            map = m
            // map is assigned just above, so applyCompassMargins and applyZoomByHand, which read
            // map, reach this instance.
            m.uiSettings.apply {
                isRotateGesturesEnabled = true
                isTiltGesturesEnabled = false
                isCompassEnabled = true
                isCompassFadeFacingNorth = true
                compassGravity = android.view.Gravity.TOP or android.view.Gravity.END
                applyCompassMargins()
                isLogoEnabled = false
                isAttributionEnabled = true
            }
            // setZoomByHand calls made before the map loaded only stored the flag, and it is
            // applied here.
            applyZoomByHand()
            m.setMinZoomPreference(4.0)
            m.setMaxZoomPreference(19.0)
            // Restore a camera set before the map finished loading.
            m.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    pendingTarget ?: DEFAULT_CENTER,
                    pendingZoom ?: 15.0,
                ),
            )
            // Read after the initial move so the first facings are measured against the real
            // camera bearing.
            mapBearing = m.cameraPosition.bearing
            pendingTarget = null
            pendingZoom = null
            m.addOnMapClickListener { tap(m, it) }
            // Fires continuously during gestures; mapTurned filters out small changes.
            m.addOnCameraMoveListener { mapTurned(m.cameraPosition.bearing) }
            m.setStyle(Style.Builder().fromUri(STYLE_URL)) { s -> onStyle(s) }
        }
    }

    /** Our live position + heading: draws the "me" puck. A moto driver's puck faces the
     *  travel direction (heading, or derived bearing) and flips as the map rotates. */
    fun setMe(lat: Double?, lng: Double?, headingDeg: Double? = null) {
        // A null fix clears the puck but keeps the last facing and tracker bearing.
        me = if (lat != null && lng != null) LatLng(lat, lng) else null
        if (lat != null && lng != null && meVehicleType == "MOTO") {
            val b = tracker.update(ME_KEY, lat, lng, headingDeg)
            meFacingLeft = Heading.facingLeft(b, mapBearing, meFacingLeft)
        }
        pushMe()
    }

    /** This engine's claimed moto number — drawn on our "me" puck to match every other driver
     *  marker's moto-number label. Null or blank clears it. */
    fun setMeNo(no: String?) {
        // Blank and null both normalise to null, so they compare equal and do not trigger a
        // redundant push.
        val v = no?.trim()?.takeIf { it.isNotEmpty() }
        if (v == meNo) return
        meNo = v
        pushMe()
    }

    /** Dispatch-online flag for the "me" puck — grey ("off", like a busy/offline driver) vs normal. */
    fun setMeOnline(online: Boolean) {
        if (online == meOnline) return
        meOnline = online
        pushMe()
    }

    fun setPickup(lat: Double?, lng: Double?) {
        pickup = if (lat != null && lng != null) LatLng(lat, lng) else null
        pushPickup()
    }

    fun setDestination(lat: Double?, lng: Double?) {
        destination = if (lat != null && lng != null) LatLng(lat, lng) else null
        pushDestination()
    }

    /** Nearby-driver markers (icon per type + busy state, label, moto#). */
    fun setDrivers(list: List<NearbyDriver>) {
        drivers = list
        // Evict bearings and facings for drivers that left the list.
        val ids = list.map { it.id }
        // ME_KEY is kept although it is never a driver id, so the me puck's bearing survives every
        // driver refresh.
        tracker.retainOnly(ids + ME_KEY)
        // facingLeft only ever holds moto drivers, because only they get an entry in the loop
        // below; mapTurned re-faces exactly these.
        facingLeft.keys.retainAll(ids.toSet())
        for (d in list) {
            if (d.vehicleType == "MOTO") {
                val b = tracker.update(d.id, d.lat, d.lng, d.heading?.toDouble())
                // A driver seen for the first time starts facing right and keeps its previous
                // facing when Heading.facingLeft cannot decide.
                facingLeft[d.id] = Heading.facingLeft(b, mapBearing, facingLeft[d.id] ?: false)
            }
        }
        pushDrivers()
    }

    /** Absorb the user rotating the map so it RE-FACES every bike; [TURN_MIN_DEG] ignores
     *  gesture jitter. */
    private fun mapTurned(bearing: Double) {
        // Turns under TURN_MIN_DEG, 3 degrees, leave mapBearing unchanged, so small drifts add up
        // until they cross the threshold.
        if (!Heading.mapTurned(bearing, mapBearing, TURN_MIN_DEG)) return
        mapBearing = bearing
        if (meVehicleType == "MOTO") {
            val left = Heading.facingLeft(tracker.bearing(ME_KEY), bearing, meFacingLeft)
            if (left != meFacingLeft) { meFacingLeft = left; pushMe() }
        }
        var changed = false
        // Iterates a snapshot of the keys while values are being replaced.
        for (id in facingLeft.keys.toList()) {
            val left = Heading.facingLeft(tracker.bearing(id), bearing, facingLeft[id] ?: false)
            // Markers are pushed only when at least one facing actually flipped, keeping steady
            // rotation from rewriting the source every frame.
            if (left != facingLeft[id]) { facingLeft[id] = left; changed = true }
        }
        if (changed) pushDrivers()
    }

    fun setRoute(points: List<Pair<Double, Double>>?) {
        // A line needs at least two positions, so anything shorter clears the route.
        route = points?.takeIf { it.size >= 2 }
        pushRoute()
    }

    /** Zoom switch: when off, zoom/double-tap/quick-zoom gestures are disabled (panning and
     *  programmatic camera animations still work). */
    fun setZoomByHand(on: Boolean) {
        zoomByHand = on
        applyZoomByHand()
    }

    private fun applyZoomByHand() {
        map?.uiSettings?.apply {
            isZoomGesturesEnabled = zoomByHand
            isDoubleTapGesturesEnabled = zoomByHand
            isQuickZoomGesturesEnabled = zoomByHand
        }
    }

    /** Frames the whole polyline with the given top and bottom insets. */
    fun showWhole(points: List<Pair<Double, Double>>, padTop: Int, padBottom: Int) {
        val m = map ?: run {
            // With no map yet, only a list of two or more points is stored; a shorter list leaves
            // any earlier pending framing in place.
            if (points.size >= 2) pendingWhole = Triple(points, padTop, padBottom)
            return
        }
        if (style == null) {
            if (points.size >= 2) pendingWhole = Triple(points, padTop, padBottom)
            return
        }
        // Any pending framing is dropped once map and style exist, even if this call has too few
        // points to frame.
        pendingWhole = null
        if (points.size < 2) return
        try {
            val bounds = LatLngBounds.Builder().includes(points.map { LatLng(it.first, it.second) }).build()
            // Side padding of 32 dp, for example 96 px at density 3.
            val side = (32 * density).toInt()
            m.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, side, padTop, side, padBottom),
                ANIMATION_MS,
            )
        } catch (_: Exception) {
            // Degenerate bounds : centre instead.
            animateTo(points.last().first, points.last().second)
        }
    }

    /** Show/hide satellite basemap (hide it again when off). Config null → never shown. */
    fun setSatellite(config: SatelliteConfig?, on: Boolean) {
        satellite = config
        // A null config forces satellite off, whatever the toggle says.
        val wanted = on && config != null
        satelliteOn = wanted
        pushSatellite()
    }

    /** Last requested top inset — margins are absolute, not a consumable padding. */
    private var compassTop = 0

    /** Keep the compass below the top bar so it never slides under/behind it. */
    fun setCompassTop(px: Int) {
        // An unchanged inset skips resetting the margins; before the map exists only compassTop is
        // stored, and it is applied in init.
        if (px == compassTop) return
        compassTop = px
        applyCompassMargins()
    }

    private fun applyCompassMargins() {
        val m = map ?: return
        val side = (12 * density).toInt()
        // The top margin is at least 12 dp. For example, at density 2.5 the side is 30 px, so
        // compassTop 0 gives a top of 30 and compassTop 120 gives a top of 120.
        m.uiSettings.setCompassMargins(0, max(side, compassTop), side, 0)
    }

    /** Centres the camera; stores it if the map isn't ready yet so it applies once the map is ready. */
    fun animateTo(lat: Double, lng: Double, zoom: Double? = null) {
        val target = LatLng(lat, lng)
        val m = map
        if (m == null) {
            pendingTarget = target
            // A later call without a zoom keeps the zoom from an earlier pending call.
            pendingZoom = zoom ?: pendingZoom
            return
        }
        val update: CameraUpdate =
            if (zoom != null) CameraUpdateFactory.newLatLngZoom(target, zoom)
            else CameraUpdateFactory.newLatLng(target)
        m.animateCamera(update, ANIMATION_MS)
    }

    /** Current map centre (or the pending target while loading). */
    fun center(): Pair<Double, Double> {
        // Before the map loads, this is the pending target, or DEFAULT_CENTER when none is set.
        val c = map?.cameraPosition?.target ?: pendingTarget ?: DEFAULT_CENTER
        return Pair(c.latitude, c.longitude)
    }

    // MapView lifecycle, driven by the host screen.
    fun onStart() = view.onStart()
    fun onResume() = view.onResume()
    fun onPause() = view.onPause()
    fun onStop() = view.onStop()
    fun onLowMemory() = view.onLowMemory()
    fun onSaveInstanceState(out: Bundle) = view.onSaveInstanceState(out)

    fun onDestroy() {
        // Dropping the callback and the style makes later pushes and taps no-ops after
        // destruction.
        onDriverTap = null
        style = null
        map = null
        view.onDestroy()
    }

    // region style + sources/layers

    private fun onStyle(s: Style) {
        // Images first so the layers that reference them resolve. ME = dedicated sprite for an
        // engine owner; otherwise the pickup pin.
        addIcon(s, IMG_ME, meIconRes(meVehicleType), ME_DP)
        // The greyed image is only needed when there is a vehicle type, because pushMe never goes
        // offline for the client pin.
        if (meVehicleType != null) addIcon(s, IMG_ME_OFF, meOffIconRes(meVehicleType), ME_DP)
        // Mirrored images exist only for MOTO, matching the only case in which pushMe picks a left
        // image.
        if (meVehicleType == "MOTO") {
            // Mirrored twins — the puck flips when travelling left.
            addIcon(s, IMG_ME_L, meIconRes(meVehicleType), ME_DP, mirror = true)
            addIcon(s, IMG_ME_OFF_L, meOffIconRes(meVehicleType), ME_DP, mirror = true)
        }
        addIcon(s, IMG_PICKUP, R.drawable.ic_marker_pickup)
        addIcon(s, IMG_DEST, R.drawable.ic_marker_dest)
        addIcon(s, IMG_MOTO, R.drawable.moto_online)
        addIcon(s, IMG_TAXI, R.drawable.ic_marker_taxi)
        addIcon(s, IMG_OTHER, R.drawable.ic_marker_other)
        addIcon(s, IMG_NOENGIN, R.drawable.ic_marker_noengin)
        addIcon(s, IMG_BUSY, R.drawable.ic_marker_busy)
        addIcon(s, IMG_BUSY_MOTO, R.drawable.moto_busy)
        // Mirrored twins of the facing bikes.
        addIcon(s, IMG_MOTO_L, R.drawable.moto_online, mirror = true)
        addIcon(s, IMG_BUSY_MOTO_L, R.drawable.moto_busy, mirror = true)

        // Blue route polyline: white casing under the coloured core.
        s.addSource(GeoJsonSource(SRC_ROUTE))
        // The casing is added before the core, so the wider white line is drawn beneath the blue
        // one and shows as an outline.
        s.addLayer(
            LineLayer(LAYER_ROUTE_CASING, SRC_ROUTE).withProperties(
                PropertyFactory.lineColor("#FFFFFF"),
                PropertyFactory.lineWidth(9f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )
        s.addLayer(
            LineLayer(LAYER_ROUTE, SRC_ROUTE).withProperties(
                PropertyFactory.lineColor(ROUTE_COLOR),
                PropertyFactory.lineWidth(5.5f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            ),
        )

        // Sources are added before the symbol layers that reference them. The layers below are
        // added in draw order, so the me puck sits above driver markers.
        s.addSource(GeoJsonSource(SRC_DEST))
        s.addSource(GeoJsonSource(SRC_PICKUP))
        s.addSource(GeoJsonSource(SRC_DRIVERS))
        s.addSource(GeoJsonSource(SRC_ME))

        s.addLayer(
            SymbolLayer(LAYER_DEST, SRC_DEST).withProperties(
                PropertyFactory.iconImage(IMG_DEST),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                // Raised above the pin so the Destination text doesn't sit on the route line.
                *labelAbove(Expression.literal(DEST_LABEL), DEST_HALF_EM),
            ),
        )
        // A bottom anchor puts the pin's tip on the pickup point.
        s.addLayer(
            SymbolLayer(LAYER_PICKUP, SRC_PICKUP).withProperties(
                PropertyFactory.iconImage(IMG_PICKUP),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            ),
        )
        s.addLayer(
            SymbolLayer(LAYER_DRIVERS, SRC_DRIVERS).withProperties(
                PropertyFactory.iconImage(Expression.get(PROP_ICON)),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                *labelAbove(Expression.get(PROP_LABEL), ICON_HALF_EM),
            ),
        )
        // Engine number (or "sans engin") below each driver marker.
        s.addLayer(
            SymbolLayer(LAYER_DRIVERS_NO, SRC_DRIVERS).withProperties(
                PropertyFactory.textField(Expression.get(PROP_NO)),
                PropertyFactory.textFont(arrayOf(LABEL_FONT)),
                PropertyFactory.textSize(11f),
                PropertyFactory.textColor(LABEL_COLOR),
                PropertyFactory.textHaloColor("#FFFFFF"),
                PropertyFactory.textHaloWidth(1.8f),
                PropertyFactory.textAnchor(Property.TEXT_ANCHOR_TOP),
                PropertyFactory.textOffset(arrayOf(0f, 1.9f)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )
        // "me" puck: centred sprite when we own a vehicle, bottom-anchored pickup pin otherwise
        // (client app); optional label above.
        s.addLayer(
            SymbolLayer(LAYER_ME, SRC_ME).withProperties(
                PropertyFactory.iconImage(Expression.get(PROP_ICON)),
                PropertyFactory.iconAnchor(
                    if (meVehicleType == null) Property.ICON_ANCHOR_BOTTOM
                    else Property.ICON_ANCHOR_CENTER,
                ),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                *(meLabel?.let { labelAbove(Expression.literal(it), ME_HALF_EM) } ?: emptyArray()),
            ),
        )
        // Our claimed number below the me puck — works without a label above.
        s.addLayer(
            SymbolLayer(LAYER_ME_NO, SRC_ME).withProperties(
                PropertyFactory.textField(Expression.get(PROP_NO)),
                PropertyFactory.textFont(arrayOf(LABEL_FONT)),
                PropertyFactory.textSize(11f),
                PropertyFactory.textColor(LABEL_COLOR),
                PropertyFactory.textHaloColor("#FFFFFF"),
                PropertyFactory.textHaloWidth(1.8f),
                PropertyFactory.textAnchor(Property.TEXT_ANCHOR_TOP),
                PropertyFactory.textOffset(arrayOf(0f, 2.1f)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )

        // Until style is set, source() returns null and every push is a no-op, so the pushes below
        // replay all state stored before the style loaded.
        style = s
        // The saved visibilities belong to layer ids of the style just loaded, so the map starts
        // empty and pushSatellite refills it if satellite is on.
        hiddenForSat.clear()
        // Satellite goes first because it inserts its raster beneath the style's bottom layer.
        pushSatellite()   // re-add the raster if the config/toggle was already known
        pushRoute()
        pushDestination()
        pushPickup()
        pushDrivers()
        pushMe()
        // showWhole clears pendingWhole itself now that map and style are both set.
        pendingWhole?.let { (p, t, b) -> showWhole(p, t, b) }
    }

    // endregion

    // region labels

    /** Text above a marker. [offsetEm] lifts the text clear of the icon height, in ems of the
     *  fixed label font size. */
    private fun labelAbove(text: Expression, offsetEm: Float): Array<PropertyValue<*>> = arrayOf(
        PropertyFactory.textField(text),
        PropertyFactory.textFont(arrayOf(LABEL_FONT)),
        PropertyFactory.textSize(LABEL_SIZE),
        PropertyFactory.textColor(LABEL_COLOR),
        PropertyFactory.textHaloColor("#FFFFFF"),
        PropertyFactory.textHaloWidth(1.8f),
        PropertyFactory.textAnchor(Property.TEXT_ANCHOR_BOTTOM),
        PropertyFactory.textOffset(arrayOf(0f, -offsetEm)),
        PropertyFactory.textAllowOverlap(true),
        PropertyFactory.textIgnorePlacement(true),
    )

    // endregion

    // region icons (once per style)

    private fun addIcon(s: Style, name: String, res: Int, sizeDp: Int = MARKER_DP, mirror: Boolean = false) {
        val d = ContextCompat.getDrawable(ctx, res) ?: return
        if (d is BitmapDrawable) {
            // Bitmaps are redrawn at [sizeDp] with the screen density; [mirror] flips
            // horizontally so a facing bike's twin image looks leftward.
            val dm = ctx.resources.displayMetrics
            // For example, 40 dp at density 2.75 gives 110 px. The floor of 1 keeps createBitmap
            // from receiving a zero size.
            val px = (sizeDp * dm.density).roundToInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            // Tagging the bitmap with the screen density makes it display at sizeDp rather than
            // being rescaled as a default-density image.
            bmp.density = dm.densityDpi
            d.setBounds(0, 0, px, px)
            val canvas = Canvas(bmp)
            // Scaling by -1 about the bitmap centre mirrors it in place; without the pivot it
            // would be drawn outside the canvas.
            if (mirror) canvas.scale(-1f, 1f, px / 2f, px / 2f)
            d.draw(canvas)
            s.addImage(name, bmp)
        } else {
            // Non-bitmap drawables are registered as they are, so sizeDp and mirror only take
            // effect for BitmapDrawable.
            s.addImage(name, d)
        }
    }

    // endregion

    // region rendering

    private fun source(id: String): GeoJsonSource? = style?.getSourceAs(id)

    /**
     * GeoJSON positions are longitude first, so LatLng is swapped here; route pairs are (lat, lng)
     * and are swapped the same way in pushRoute.
     */
    private fun point(p: LatLng): Feature = Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude))

    /** "me" puck + its claimed number (empty when none). Engine owners get the dedicated sprite;
     *  the client app keeps the pickup pin. */
    private fun pushMe() {
        val f = me?.let { point(it) }
        f?.addStringProperty(PROP_NO, meNo.orEmpty())
        // Offline (dispatch toggle off) swaps the sprite for its greyed twin (keeping the
        // mirrored pair when facing left).
        val offline = meVehicleType != null && !meOnline
        val left = meVehicleType == "MOTO" && meFacingLeft
        // The offline variants exist only when meVehicleType is non-null and the left variants
        // only for "MOTO", and offline and left are gated the same way, so the chosen image is
        // always registered.
        f?.addStringProperty(
            PROP_ICON,
            when {
                offline && left -> IMG_ME_OFF_L
                offline -> IMG_ME_OFF
                left -> IMG_ME_L    // facing the travel direction (moto only)
                else -> IMG_ME
            },
        )
        // With no position the collection is empty, which removes the puck and its number.
        source(SRC_ME)?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(f)))
    }

    private fun pushDestination() {
        source(SRC_DEST)?.setGeoJson(
            FeatureCollection.fromFeatures(listOfNotNull(destination?.let { point(it) })),
        )
    }

    private fun pushPickup() {
        source(SRC_PICKUP)?.setGeoJson(
            FeatureCollection.fromFeatures(listOfNotNull(pickup?.let { point(it) })),
        )
    }

    /** Adds the XYZ raster basemap source+layer below every other layer once, then shows or hides it. */
    private fun pushSatellite() {
        val s = style ?: return
        val cfg = satellite
        if (cfg != null && s.getLayer(LAYER_SAT) == null) {
            val tiles = TileSet("2.1.0", cfg.url)
            if (cfg.attribution.isNotBlank()) tiles.setAttribution(cfg.attribution)
            s.addSource(RasterSource(SRC_SAT, tiles, cfg.tileSize))
            val layer = RasterLayer(LAYER_SAT, SRC_SAT)
            // Draw under every styled layer.
            val bottom = s.layers.firstOrNull()?.id
            if (bottom != null) s.addLayerBelow(layer, bottom) else s.addLayer(layer)
        }
        val show = satelliteOn && s.getLayer(LAYER_SAT) != null
        s.getLayer(LAYER_SAT)?.setProperties(
            PropertyFactory.visibility(if (show) Property.VISIBLE else Property.NONE),
        )
        // Hide every non-SICOS, non-symbol layer while satellite shows; restore when off.
        for (l in s.layers) {
            // Our own layers, including the satellite raster whose id also starts with "sicos-",
            // are never hidden here. Symbol layers are never hidden either, so place and road
            // labels stay readable over the imagery.
            if (l.id.startsWith("sicos-") || l is SymbolLayer) continue   // our layers and labels
            if (show) {
                // Only the first hide of a layer records its visibility, so a second call while
                // satellite is on cannot overwrite the saved value with NONE.
                if (l.id !in hiddenForSat) {
                    hiddenForSat[l.id] = l.visibility.value ?: Property.VISIBLE
                    l.setProperties(PropertyFactory.visibility(Property.NONE))
                }
            } else {
                // Only layers this loop hid are restored, each to its recorded visibility; layers
                // hidden by the style itself stay hidden.
                hiddenForSat.remove(l.id)?.let { l.setProperties(PropertyFactory.visibility(it)) }
            }
        }
    }

    private fun pushRoute() {
        source(SRC_ROUTE)?.setGeoJson(
            FeatureCollection.fromFeatures(
                route?.let { pts ->
                    listOf(Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.second, it.first) })))
                } ?: emptyList(),
            ),
        )
    }

    private fun pushDrivers() {
        source(SRC_DRIVERS)?.setGeoJson(
            FeatureCollection.fromFeatures(
                drivers.map { d ->
                    Feature.fromGeometry(Point.fromLngLat(d.lng, d.lat)).apply {
                        // The numeric id is what tap reads back to report which driver was hit.
                        addNumberProperty(PROP_ID, d.id)
                        // A driver with no facing entry, such as a non-moto, is drawn facing
                        // right.
                        addStringProperty(PROP_ICON, iconFor(d, facingLeft[d.id] == true))
                        addStringProperty(PROP_LABEL, label(d.court))
                        // Drivers without an engine always show NO_ENGIN_LABEL; for the others a
                        // missing or blank number becomes empty text.
                        addStringProperty(PROP_NO, if (d.hasEngin) d.motoNo?.trim().orEmpty() else NO_ENGIN_LABEL)
                    }
                },
            ),
        )
    }

    /**
     * Returning false lets the map and other click listeners handle the tap.
     */
    private fun tap(m: MapLibreMap, p: LatLng): Boolean {
        // Not consumed when the style isn't loaded or nobody listens.
        if (style == null || onDriverTap == null) return false
        // Direct hit only: a driver marker within the tap radius; a miss is not consumed.
        val sp = m.projection.toScreenLocation(p)
        // A square hit box 14 dp from the tap on each side; at density 3 that is 42 px, so the box
        // is 84 px wide.
        val hit = RectF(sp.x - tapRadiusPx, sp.y - tapRadiusPx, sp.x + tapRadiusPx, sp.y + tapRadiusPx)
        // Only the marker layer is queried, so tapping a driver's number text below the icon does
        // not count.
        val feature = m.queryRenderedFeatures(hit, LAYER_DRIVERS).firstOrNull() ?: return false
        // A feature without a numeric id is treated as a miss, and the tap is left unconsumed.
        val id = feature.getNumberProperty(PROP_ID)?.toInt() ?: return false
        onDriverTap?.invoke(id)
        return true
    }

    // endregion

    companion object {
        const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
        /** Fallback camera when nothing else is known (Yaoundé centre). */
        val DEFAULT_CENTER = LatLng(3.848, 11.5021)
        private const val ANIMATION_MS = 600

        private const val SRC_ME = "sicos-me"
        private const val SRC_PICKUP = "sicos-pickup"
        private const val SRC_DEST = "sicos-dest"
        private const val SRC_ROUTE = "sicos-route"
        private const val SRC_DRIVERS = "sicos-drivers"

        private const val LAYER_ROUTE_CASING = "sicos-route-casing"
        private const val LAYER_ROUTE = "sicos-route-layer"
        private const val LAYER_PICKUP = "sicos-pickup-layer"
        private const val LAYER_DEST = "sicos-dest-layer"
        private const val LAYER_ME = "sicos-me-layer"
        private const val LAYER_DRIVERS = "sicos-drivers-layer"
        private const val LAYER_ME_NO = "sicos-me-no"
        private const val LAYER_DRIVERS_NO = "sicos-drivers-no"

        private const val IMG_ME = "sicos-me"
        private const val IMG_ME_OFF = "sicos-me-off"
        private const val IMG_PICKUP = "sicos-pickup"
        private const val IMG_DEST = "sicos-dest"
        private const val IMG_TAXI = "sicos-taxi"
        private const val IMG_OTHER = "sicos-other"
        private const val IMG_NOENGIN = "sicos-noengin"
        private const val IMG_BUSY = "sicos-busy"
        private const val IMG_MOTO = "sicos-moto"
        private const val IMG_BUSY_MOTO = "sicos-busy-moto"
        // Mirrored twins for drawing the bike facing left (facing derived from the fixes).
        private const val IMG_MOTO_L = "sicos-moto-l"
        private const val IMG_BUSY_MOTO_L = "sicos-busy-moto-l"
        private const val IMG_ME_L = "sicos-me-l"
        private const val IMG_ME_OFF_L = "sicos-me-off-l"

        private const val PROP_ICON = "icon"
        private const val PROP_LABEL = "label"
        private const val PROP_ID = "id"
        private const val PROP_NO = "no"

        private const val SRC_SAT = "sicos-satellite"
        private const val LAYER_SAT = "sicos-satellite-layer"

        /** Route polyline colour. */
        const val ROUTE_COLOR = "#1A73E8"

        const val NO_ENGIN_LABEL = "sans engin"
        /** Vehicle type of a driver without an engine. */
        const val NO_ENGIN = "SANS_ENGIN"

        /**
         * Used as the tracker key for the me puck alongside the driver ids.
         */
        private const val ME_KEY: Int = Int.MIN_VALUE

        private const val LABEL_FONT = "Noto Sans Bold"
        private const val LABEL_SIZE = 12f
        private const val LABEL_COLOR = "#0B2A4A"            // deep navy

        // Icon sizes (dp).
        private const val MARKER_DP = 40      // per-vehicle marker + pickup/destination pins
        private const val ME_DP = 44          // the "me" puck (larger)

        // Gap (in `em` units) between a marker's anchor and the name text above it; must clear
        // the icon height.
        private const val ME_HALF_EM = 2.1f
        /**
         * Label text is 12 wide, so 1.9 em lifts it about 22.8 above the anchor, clearing half of
         * a 40 dp icon (20). ME_HALF_EM gives 2.1 × 12 = 25.2 against half of 44 (22).
         */
        private const val ICON_HALF_EM = 1.9f
        // Destination text sits above its pin like the others.
        private const val DEST_LABEL = "Destination"
        private const val DEST_HALF_EM = 1.35f

        private const val TURN_MIN_DEG = 3.0

        /**
         * Trimmed court = "" or "0" ⇒ "SICOS" only (no trailing space) ; otherwise "SICOS XX".
         */
        fun label(court: String?): String {
            // For example, " 12 " gives "SICOS 12", while null, "" and "0" give "SICOS".
            val c = court?.trim().orEmpty()
            return if (c.isEmpty() || c == "0") "SICOS" else "SICOS $c"
        }

        /** "me" puck drawable for our engine class; null ⇒ the pickup pin (client app). */
        fun meIconRes(vehicleType: String?): Int = when (vehicleType) {
            null -> R.drawable.ic_marker_pickup
            "MOTO" -> R.drawable.moto_online
            "TAXI" -> R.drawable.ic_marker_me_taxi
            NO_ENGIN -> R.drawable.ic_marker_me_noengin
            else -> R.drawable.ic_marker_me_other
        }

        /** Greyed "me" puck drawable (online switch off); moto uses its busy puck. */
        fun meOffIconRes(vehicleType: String): Int = when (vehicleType) {
            "MOTO" -> R.drawable.moto_busy
            "TAXI" -> R.drawable.ic_marker_me_taxi_off
            NO_ENGIN -> R.drawable.ic_marker_me_noengin_off
            else -> R.drawable.ic_marker_me_other_off
        }

        /** Per-driver symbol icon: no engine first, then busy over vehicle type.
         *  [left] selects the mirrored moto twin so the bike faces the way it travels. */
        fun iconFor(d: NearbyDriver, left: Boolean = false): String = when {
            // Having no engine outranks busy; of the vehicle types, only motos have a mirrored
            // image.
            !d.hasEngin -> IMG_NOENGIN
            d.busy && d.vehicleType == "MOTO" ->
                if (left) IMG_BUSY_MOTO_L else IMG_BUSY_MOTO
            d.busy -> IMG_BUSY                  // generic busy image for every non-moto type
            d.vehicleType == "MOTO" ->
                if (left) IMG_MOTO_L else IMG_MOTO     // online bike, faced by bearing
            d.vehicleType == "TAXI" -> IMG_TAXI
            else -> IMG_OTHER
        }
    }
}
