/*
 * Keeps an id-to-driver map from the last render, so map taps, which report only an id, resolve to
 * the driver currently shown.
 */
package com.alvalia.drive.util

import com.alvalia.drive.data.NearbyDriver

/** Affiche les chauffeurs proches sur la carte et retrouve celui qu'on a
 *  touché d'après la liste affichée. */
class DriverMarkerLayer(
  private val map: SicosMap,
  private val onTap: ((NearbyDriver) -> Unit)?
) {
  private var current: Map<Int, NearbyDriver> = emptyMap()

  /**
   * An id missing from the latest list, or a null onTap, makes the tap do nothing.
   */
  init { map.onDriverTap = { id -> current[id]?.let { onTap?.invoke(it) } } }

  fun render(list: List<NearbyDriver>) {
    // If ids repeat, the last driver with that id wins.
    current = list.associateBy { it.id }
    map.setDrivers(list)
  }

  fun get(id: Int): NearbyDriver? = current[id]
}
