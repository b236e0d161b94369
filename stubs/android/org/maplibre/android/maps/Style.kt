// A plain stand-in for MapLibre's Style (org.maplibre.android.maps), whose real one draws through
// a native library built for phones and can't run here. It keeps the images, sources and layers
// it is given, in drawing order.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String) {
    private val images = HashMap<String, Any>()
    private val sources = HashMap<String, Source>()
    private val layerList = ArrayList<Layer>()

    val layers: List<Layer>
        get() = layerList.toList()

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun addImage(name: String, image: Drawable) {
        images[name] = image
    }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(sourceId: String): T? = sources[sourceId] as T?

    fun addLayer(layer: Layer) {
        layerList.add(layer)
    }

    fun addLayerBelow(layer: Layer, below: String) {
        val i = layerList.indexOfFirst { it.id == below }
        layerList.add(if (i < 0) layerList.size else i, layer)
    }

    fun getLayer(layerId: String): Layer? = layerList.firstOrNull { it.id == layerId }

    class Builder {
        internal var uri = ""

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
