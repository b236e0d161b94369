// A plain stand-in for MapLibre's MapLibre (org.maplibre.android), the map library's global
// set-up, whose real one loads a native library built for phones and can't run here.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): MapLibre = instance
    }
}
