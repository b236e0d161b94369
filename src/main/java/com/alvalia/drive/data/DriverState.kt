package com.alvalia.drive.data

import com.alvalia.drive.util.DriverVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.updateAndGet

/**
 * État partagé en mémoire, observé via [state].
 */
object DriverState {

    data class State(
        val online: Boolean = false,           // chauffeur en ligne
        val lat: Double? = null,               // dernière position connue
        val lng: Double? = null,
        val rides: List<DriverRide> = emptyList(),
        val error: String? = null,             // dernière erreur, lisible
        val lastSyncMs: Long = 0L,             // horodatage de la dernière synchronisation (ms)
        val authExpired: Boolean = false,      // session expirée → reconnexion requise
        val motoNo: String? = null,            // numéro de la moto liée
        val heading: Float? = null,            // cap, null si inconnu
        val vehicleType: String? = null,       // type de véhicule de la moto liée
        val hasEngin: Boolean? = null,
    )

    val state = MutableStateFlow(State())

    /** Horodatage (ms) de la dernière synchronisation du service de position. */
    val lastPollAtEpochMs: Flow<Long> = state.map { it.lastSyncMs }.distinctUntilChanged()

    /** Périmètre de la zone de travail (points lat, lng) ; vide tant qu'aucun n'est connu. */
    val perimeter = MutableStateFlow<List<Pair<Double, Double>>>(emptyList())

    fun update(block: (State) -> State) {
        /**
         * updateAndGet may run block more than once when updates race, so block must have no side
         * effects. The voice receives the state that was actually stored.
         */
        val after = state.updateAndGet(block)
        // Transmet le nouvel état à la voix du chauffeur.
        DriverVoice.onChange(after)
    }

    /** Réinitialise l'état en mémoire. */
    fun reset() {
        // Reset bypasses update, so the voice gets no onChange call and is reset separately.
        state.value = State()
        DriverVoice.reset()
    }
}
