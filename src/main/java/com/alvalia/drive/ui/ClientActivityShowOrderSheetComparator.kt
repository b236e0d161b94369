/*
 * Sorts nearby drivers by ascending distanceM, so a sorted list begins with the nearest driver.
 */
package com.alvalia.drive.ui

import com.alvalia.drive.data.NearbyDriver

class ClientActivityShowOrderSheetComparator : Comparator<NearbyDriver> {
    /**
     * Orders nearest first by distanceM.
     */
    override fun compare(a: NearbyDriver, b: NearbyDriver): Int = compareValues(a.distanceM, b.distanceM)
}
