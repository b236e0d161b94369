package com.alvalia.drive.util

/**
 * Logique PURE (testable sans Android) d'une **recherche de position** : après
 * le lancement, on attend que l'état CONFIRME une sync postérieure au lancement,
 * ou rapporte un échec.
 */
class PositionSearch {
    /** Depuis-quand on attend (ms), 0 = aucune recherche en cours. */
    var since: Long = 0L
        private set

    /** L'état a déjà été « en ligne » depuis le lancement. */
    private var sawOnline = false

    val active: Boolean get() = since > 0L

    fun start(nowMs: Long) {
        // 0 est réservé à « aucune recherche en cours ».
        since = nowMs.coerceAtLeast(1L)
        sawOnline = false
    }

    fun cancel() {
        since = 0L
        sawOnline = false
    }

    /**
     * Pousse l'instantané {online, lastSync, error}. Retourne `true` quand la
     * recherche vient de se terminer : sync postérieure (ou égale) au lancement,
     * échec rapporté, ou passage hors ligne après avoir été en ligne.
     */
    fun onState(online: Boolean, lastSyncMs: Long, error: String?): Boolean {
        if (!active) return false
        val done = when {
            // Position reçue : une sync depuis le lancement.
            lastSyncMs >= since -> true
            // Échec explicite.
            !error.isNullOrEmpty() -> true
            // En ligne : on retient qu'il a répondu et on continue d'attendre.
            online -> { sawOnline = true; false }
            // A basculé hors ligne APRÈS avoir été en ligne.
            sawOnline -> true
            // Encore hors ligne sans avoir jamais été en ligne : on laisse courir.
            else -> false
        }
        // Clearing state means `true` is reported once; later calls return false until `start`
        // runs again.
        if (done) cancel()
        return done
    }

    /** True si la recherche dure depuis assez longtemps pour être jugée « lente ». */
    fun isSlow(nowMs: Long, slowAfterMs: Long = SLOW_AFTER_MS): Boolean =
        active && nowMs - since >= slowAfterMs

    companion object {
        /** Délai (ms) après lequel la recherche est jugée lente. */
        const val SLOW_AFTER_MS = 25_000L
    }
}
