// A plain stand-in for MapLibre's LatLng and LatLngBounds (org.maplibre.android.geometry), whose
// real library draws through a native library built for phones and can't run here.
package org.maplibre.android.geometry

class LatLng(var latitude: Double, var longitude: Double)

class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val latLngs = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { this.latLngs.addAll(latLngs) }

        fun build(): LatLngBounds = LatLngBounds(
            latLngs.maxOf { it.latitude }, latLngs.maxOf { it.longitude },
            latLngs.minOf { it.latitude }, latLngs.minOf { it.longitude },
        )
    }
}
