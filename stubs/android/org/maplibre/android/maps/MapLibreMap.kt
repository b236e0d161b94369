// A plain stand-in for MapLibre's MapLibreMap, UiSettings and Projection
// (org.maplibre.android.maps), whose real ones draw through a native library built for phones and
// can't run here. The camera follows every update at once; the projection is Web Mercator around
// the camera centre with 512-px tiles scaled by density (bearing and tilt are not drawn).
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class MapLibreMap internal constructor(view: View) {
    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
        private set
    internal var minZoom = 0.0
    internal var maxZoom = 25.5
    var style: Style? = null
        private set
    private val clickListeners = ArrayList<OnMapClickListener>()
    private val moveListeners = ArrayList<OnCameraMoveListener>()

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun setMinZoomPreference(minZoom: Double) {
        this.minZoom = minZoom
    }

    fun setMaxZoomPreference(maxZoom: Double) {
        this.maxZoom = maxZoom
    }

    fun moveCamera(update: CameraUpdate) {
        val p = update.getCameraPosition(this) ?: return
        cameraPosition = p.copy(zoom = p.zoom.coerceIn(minZoom, maxZoom))
        for (l in moveListeners.toList()) l.onCameraMove()
    }

    /**
     * The duration is ignored and the camera jumps at once, with a single move callback. MapLibre
     * animates the camera over durationMs instead.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        moveListeners.add(listener)
    }

    /**
     * The URI is never fetched. The callback gets an empty style on a later turn of the main
     * looper, while MapLibre first loads the style's sources, layers and images from the URI.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        Handler(Looper.getMainLooper()).post {
            val s = Style(builder.uri)
            style = s
            callback.onStyleLoaded(s)
        }
    }

    /** Features of the queried layers' GeoJSON sources whose points project into [coordinates]. */
    fun queryRenderedFeatures(coordinates: RectF, vararg layerIds: String): List<Feature> {
        // Only point geometries of GeoJSON sources match here, judged by their projected position
        // alone. MapLibre tests what was actually drawn, such as icon and label boxes, for any
        // geometry and source.
        val s = style ?: return emptyList()
        return s.layers.asReversed()
            .filter { (layerIds.isEmpty() || it.id in layerIds) && it.visibility.value != Property.NONE }
            .flatMap { (s.getSourceAs<Source>(it.sourceId) as? GeoJsonSource)?.features.orEmpty() }
            .filter { f ->
                val p = f.geometry() as? Point ?: return@filter false
                val sp = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                coordinates.contains(sp.x, sp.y)
            }
    }

    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> =
        queryRenderedFeatures(RectF(coordinates.x - 1, coordinates.y - 1, coordinates.x + 1, coordinates.y + 1), *layerIds)

    internal fun click(x: Float, y: Float) {
        val point = projection.fromScreenLocation(PointF(x, y))
        for (l in clickListeners.toList()) if (l.onMapClick(point)) return
    }
}

/**
 * These flags are only stored; no gesture, compass, logo or attribution reacts to them here,
 * unlike in MapLibre.
 */
class UiSettings internal constructor() {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isDoubleTapGesturesEnabled = true
    var isQuickZoomGesturesEnabled = true
    var isCompassEnabled = true
    var isCompassFadeFacingNorth = true
    var compassGravity = 0
    var isLogoEnabled = true
    var isAttributionEnabled = true
    private val compassMargins = IntArray(4)

    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) {
        intArrayOf(left, top, right, bottom).copyInto(compassMargins)
    }
}

class Projection internal constructor(private val map: MapLibreMap, private val view: View) {
    fun toScreenLocation(location: LatLng): PointF {
        val c = map.cameraPosition
        val ws = worldSize(c.zoom)
        return PointF(
            (view.width / 2.0 + (x(location.longitude) - x(c.target.longitude)) * ws).toFloat(),
            (view.height / 2.0 + (y(location.latitude) - y(c.target.latitude)) * ws).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = map.cameraPosition
        val ws = worldSize(c.zoom)
        return LatLng(
            lat(y(c.target.latitude) + (point.y - view.height / 2.0) / ws),
            lng(x(c.target.longitude) + (point.x - view.width / 2.0) / ws),
        )
    }

    /** The camera that fits [b] inside the view less the padding, its centre on the box's centre. */
    internal fun fit(b: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int): CameraPosition {
        val x0 = x(b.longitudeWest)
        val x1 = x(b.longitudeEast)
        val y0 = y(b.latitudeNorth)
        val y1 = y(b.latitudeSouth)
        val scale = min(
            (view.width - left - right).coerceAtLeast(1) / (x1 - x0),
            (view.height - top - bottom).coerceAtLeast(1) / (y1 - y0),
        )
        val zoom = log2(scale / worldSize(0.0)).coerceIn(map.minZoom, map.maxZoom)
        val ws = worldSize(zoom)
        val cx = (x0 + x1) / 2 - (left - right) / 2.0 / ws
        val cy = (y0 + y1) / 2 - (top - bottom) / 2.0 / ws
        return map.cameraPosition.copy(target = LatLng(lat(cy), lng(cx)), zoom = zoom)
    }

    private fun worldSize(zoom: Double) = 512.0 * view.resources.displayMetrics.density * 2.0.pow(zoom)

    private fun x(lng: Double) = (lng + 180) / 360
    private fun y(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2
    private fun lng(x: Double) = x * 360 - 180
    private fun lat(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
}
