// A plain stand-in for MapLibre's sources (org.maplibre.android.style.sources), whose real library
// draws through a native library built for phones and can't run here. A GeoJSON source keeps the
// features it is given (queryRenderedFeatures reads them).
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source internal constructor(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    internal var features: List<Feature> = emptyList()

    fun setGeoJson(featureCollection: FeatureCollection) {
        features = featureCollection.features().orEmpty()
    }
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class TileSet(val tilejson: String, vararg val tiles: String) {
    var attribution: String? = null
        private set

    fun setAttribution(attribution: String) {
        this.attribution = attribution
    }
}
