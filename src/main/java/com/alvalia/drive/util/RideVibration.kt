package com.alvalia.drive.util

/**
 * Motif de vibration : `pulses` impulsions de `onMs`, séparées de `offMs` —
 * ~3,5 s au total par défaut.
 */
object RideVibration {

    /** Nombre d'impulsions. */
    const val PULSES = 5

    /** Durée d'une impulsion (ms). */
    const val ON_MS = 500L

    /** Silence entre impulsions (ms). */
    const val OFF_MS = 250L

    /**
     * Motif `WAVEFORM` classique : démarrage à 0 ms (pas de délai), puis
     * impulsions et silences alternés.
     */
    fun timings(pulses: Int = PULSES, onMs: Long = ON_MS, offMs: Long = OFF_MS): LongArray {
        // Zero or negative pulse counts still produce one pulse.
        val n = pulses.coerceAtLeast(1)
        // Defaults give [0,500,250,500,250,500,250,500,250,500], so `totalMs` is 3500. The last
        // slot is always an impulse, never a trailing silence.
        val out = LongArray(n * 2)
        out[0] = 0L // démarre immédiatement au déclenchement
        for (i in 0 until n) {
            out[i * 2 + 1] = onMs          // impulsion (amplitude pleine via amplitudes[])
            if (i < n - 1) out[i * 2 + 2] = offMs // silence entre impulsions
        }
        return out
    }

    /** Amplitudes parallèles à [timings] : plein pendant les impulsions, 0 pendant les silences. */
    fun amplitudes(timings: LongArray): IntArray =
        IntArray(timings.size) { if (it % 2 == 1) 255 else 0 }

    /** Durée totale du motif (ms). */
    fun totalMs(timings: LongArray): Long = timings.sum()
}
