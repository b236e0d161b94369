package com.alvalia.drive.util

/**
 * Cap par clé, avec HYSTÉRÉSIS : on ne recalcule le cap que si l'on a bougé d'au moins MOVE_M
 * depuis la dernière position retenue ([Heading.distanceM]) ; sinon on GARDE le dernier cap.
 * Cap initial = hint (peut être nul), jusqu'au premier vrai déplacement.
 */
class HeadingTracker {
    private class Entry(var lat: Double, var lng: Double, var bearing: Double?)
    private val entries = HashMap<Int, Entry>()

    /** Met à jour avec une nouvelle position et renvoie le cap à afficher (null si toujours inconnu). */
    fun update(key: Int, lat: Double, lng: Double, hint: Double? = null): Double? {
        /**
         * A NaN hint counts as no hint.
         */
        val serverHint = hint?.takeIf { !it.isNaN() }
        val e = entries[key]
        if (e == null) {
            // First sight of a key: no bearing can be computed yet, so only the hint is returned.
            entries[key] = Entry(lat, lng, serverHint)
            return serverHint
        }
        /**
         * The stored position moves only once the threshold is crossed, so slow drift adds up:
         * three 5 m steps reach 15 m and recompute the bearing.
         */
        if (Heading.distanceM(e.lat, e.lng, lat, lng) >= MOVE_M) {
            e.bearing = Heading.bearing(e.lat, e.lng, lat, lng)
            e.lat = lat
            e.lng = lng
        } else if (e.bearing == null && serverHint != null) {
            e.bearing = serverHint
        }
        return e.bearing
    }

    /** Dernier cap connu pour une clé (null si inconnu). */
    fun bearing(key: Int): Double? = entries[key]?.bearing

    /** Oublie les clés absentes de [keys]. */
    fun retainOnly(keys: Collection<Int>) {
        // retainAll on the key view also removes the map entries.
        entries.keys.retainAll(keys.toSet())
    }

    fun clear() = entries.clear()

    private companion object {
        const val MOVE_M = 15.0   // mouvement minimal pour RECALCULER le cap (en dessous = jitter)
    }
}
