package com.alvalia.drive.util

/**
 * Logique PURE (testable sans Android) du rappel hors ligne à l'écran : dû quand le chauffeur est
 * hors ligne (sans recherche en cours) depuis [EVERY_MS], et de nouveau [EVERY_MS] après chaque
 * affichage. Les temps sont en ms d'une horloge monotone.
 */
class OfflineReminder {
    /** Depuis quand le chauffeur est hors ligne, null s'il ne l'est pas. */
    private var offlineSince: Long? = null
    /** Dernier affichage du rappel, null s'il n'a pas encore été montré. */
    private var lastShown: Long? = null

    /** Le rappel vient d'être affiché. */
    fun shown(now: Long) {
        lastShown = now
    }

    /** Suit l'état : le compte repart à chaque passage hors ligne. */
    fun update(now: Long, offline: Boolean, searching: Boolean) {
        if (!offline || searching) {
            offlineSince = null
        } else if (offlineSince == null) {
            offlineSince = now
        }
    }

    /** Le rappel est-il dû maintenant ? */
    fun due(now: Long, offline: Boolean, searching: Boolean): Boolean {
        val since = offlineSince ?: return false
        if (!offline || searching) return false
        val from = lastShown?.let { maxOf(it, since) } ?: since
        return now - from >= EVERY_MS
    }

    companion object {
        /** Intervalle entre deux rappels (ms). */
        const val EVERY_MS = 3 * 60_000L
    }
}
