// A plain stand-in for MapLibre's camera classes (org.maplibre.android.camera), whose real
// library draws through a native library built for phones and can't run here. Updates apply at
// once; bounds are fitted in Web Mercator to the map view's size.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

data class CameraPosition(val target: LatLng, val zoom: Double, val tilt: Double, val bearing: Double)

fun interface CameraUpdate {
    fun getCameraPosition(maplibreMap: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.cameraPosition.copy(target = latLng) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) =
        CameraUpdate { it.cameraPosition.copy(target = latLng, zoom = zoom) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) =
        CameraUpdate { it.projection.fit(bounds, paddingLeft, paddingTop, paddingRight, paddingBottom) }
}
