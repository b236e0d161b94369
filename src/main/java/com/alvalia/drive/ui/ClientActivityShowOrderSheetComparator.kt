package com.alvalia.drive.ui

import com.alvalia.drive.data.NearbyDriver

class ClientActivityShowOrderSheetComparator : Comparator<Any> {
    /**
     * Orders nearest first by distanceM; any non-NearbyDriver element throws ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((a as NearbyDriver).distanceM, (b as NearbyDriver).distanceM)
}
