package com.alvalia.drive.util

import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.data.DriverState

/**
 * Annonces vocales de la CABINE.
 * [onChange] (nouvel état chauffeur) et [onAction] (ce que le chauffeur vient de toucher) → une
 * PHRASE claire par ÉVÉNEMENT SIGNIFICATIF : nouvelle demande, proposition du client, acceptation,
 * annulation, approche du point de rencontre / de la destination.
 *
 * La voix ([Voice]) n'entre qu'aux points d'appel ; [speak], [speakThen] et [onRequestSpoken]
 * sont remplaçables (tests).
 */
object DriverVoice {
    /**
     * Metres. ARRIVED_M must stay below NEAR_M, otherwise the near tier is never reached.
     */
    private const val NEAR_M = 300
    private const val ARRIVED_M = 60

    /** Annonce simple (Voice.say). */
    var speak: (String) -> Unit = { t -> Voice.say(t) }

    /** Annonce suivie d'un bloc exécuté en fin de lecture (Voice.sayThen). */
    var speakThen: (String, () -> Unit) -> Unit = { t, done -> Voice.sayThen(t, done) }

    /** Appelé après l'annonce d'une nouvelle demande ([AutoOpen.openAfterAnnouncement] par défaut). */
    var onRequestSpoken: () -> Unit = { AutoOpen.openAfterAnnouncement() }

    /** Cabine au premier plan ? Renseigné par l'écran. */
    @Volatile
    var appVisible: Boolean = false

    /**
     * Guards status, said, byDriver, dispatched, offers and counters.
     */
    private val lock = Any()
    private val status = HashMap<Long, String>()     // dernier statut vu par id
    private val said = HashSet<String>()             // paliers "rideId:statut:palier" déjà dits
    private val byDriver = HashSet<Long>()           // lignes fermées par le chauffeur lui-même → pas d'annonce d'annulation
    private val dispatched = HashSet<Long>()         // lignes proposées à la cabine (dispatch) : sortie = temps écoulé, pas annulation client
    private val offers = HashMap<Long, Int>()        // dernier prix vu par id → « le client augmente son prix »
    private val counters = HashMap<Long, String>()   // état de contre-prix vu par id → détecter le refus du client

    /** Remise à zéro de tout ce qui a déjà été vu et dit. */
    fun reset() = synchronized(lock) {
        status.clear(); said.clear(); byDriver.clear(); dispatched.clear(); offers.clear(); counters.clear()
    }

    /** Chaque changement d'état significatif → annonce. Hors-ligne : remise à zéro, silence. */
    fun onChange(after: DriverState.State) {
        // Going offline forgets everything, so after reconnecting each ride counts as new (prev
        // null) and is announced again.
        if (!after.online) { reset(); return }
        // The six collections are plain HashMap/HashSet. Every access, reset included, goes
        // through lock.
        synchronized(lock) { announce(after) }
    }

    /** Ce que le CHAUFFEUR vient de toucher : une fiche fermée de sa propre main ne donne pas lieu
     * à l'annonce « le client a annulé » quand elle quitte la liste. */
    fun onAction(action: String, ride: DriverRide) = synchronized(lock) { ownAction(action, ride) }

    private fun announce(after: DriverState.State) {
        for (r in after.rides) {
            if (r.dispatch) dispatched.add(r.rideId)
            val prev = status[r.rideId]
            val prevOffer = offers[r.rideId]                    // dernier prix vu
            r.offerXaf?.let { offers[r.rideId] = it }
            // Le client relève son prix : annoncé seulement si le montant est STRICTEMENT supérieur
            // au précédent (à défaut, au prix conseillé).
            if (r.status == "pending" && prev == "pending" && r.offerXaf != null) {
                // Reference price: the previous offer, else the advised fare, else the offer
                // itself, so a first offer with no fare is never announced. Example: 2000 then
                // 2500 is announced; no previous offer, fare 3000, offer 2500 is not.
                val borne = prevOffer ?: r.fareXaf ?: r.offerXaf
                if (r.offerXaf > borne) speak("Le client augmente son prix : ${r.offerXaf} francs.")
            }
            // Refus du contre-prix : on suit l'état du contre-prix, pas le statut de la course.
            val prevState = counters[r.rideId]
            // counterWaiting overrides counterState. A null state leaves the stored one in place,
            // so "waiting" is kept until a non-null state replaces it.
            val nowState = if (r.counterWaiting) "waiting" else r.counterState
            if (nowState != null) counters[r.rideId] = nowState
            // prevState was read before the update, so the refusal is spoken once, on the waiting
            // → refused change. On the next call the stored state is already "refused".
            if (r.status == "pending" && prevState == "waiting" && r.counterState == "refused") {
                speak("Le client refuse votre prix. Vous pouvez accepter au prix d'avant, ou refuser la demande.")
            }
            // Status unchanged: no status phrase, only proximity. status is written only when the
            // value changes.
            if (prev == r.status) { proximity(r, after.lat, after.lng); continue }
            status[r.rideId] = r.status
            when {
                // Nouvelle demande : lue en entier, puis [onRequestSpoken].
                r.status == "pending" && prev == null ->
                    speakThen(newRequest(r)) { onRequestSpoken() }
                // prev != null: a ride first seen already accepted or started is not announced.
                r.status == "accepted" && prev != null -> speak(accepted(r))
                r.status == "started" && prev != null -> speak(started(r, after.lat, after.lng))
            }
            proximity(r, after.lat, after.lng)
        }

        // Lignes qui ont disparu : fermées par le chauffeur (déjà annoncé via [byDriver]) ou
        // annulation / expiration par l'autre côté.
        (status.keys - after.rides.map { it.rideId }.toSet()).forEach { id ->
            val last = status.remove(id)
            // Drops every tier of this id ("12:" does not match "123:"), so the same id can be
            // announced again if it comes back.
            said.removeAll { it.startsWith("$id:") }
            val hadDispatch = dispatched.remove(id)
            offers.remove(id)
            val hadWaiting = counters.remove(id) == "waiting"
            // Every per-id entry is already cleared before this early return, so nothing lingers
            // for a ride closed by the driver.
            if (byDriver.remove(id)) return@forEach    // fermé depuis cette cabine : déjà annoncé
            speak(
                // Proposée à la cabine + contre-prix en attente = le client n'a pas accepté le prix.
                if (last == "pending" && hadDispatch && hadWaiting)
                    "Le client n'a pas accepté votre prix : la demande est passée à un autre conducteur."
                // Proposée à la cabine sans contre-prix = temps écoulé.
                else if (last == "pending" && hadDispatch)
                    "Temps écoulé : la demande est passée à un autre conducteur."
                else if (last == "pending")
                    "La demande n'est plus disponible : elle a expiré, ou le client l'a annulée."
                else "Attention : le client a annulé la course."
            )
        }
    }

    /** Action faite de la main du chauffeur : la ligne quittera la liste, mais ce n'est pas le client. */
    private fun ownAction(action: String, ride: DriverRide) {
        // Unknown actions are ignored. "counter" does not add to byDriver because the ride stays
        // in the list.
        when (action) {
            "cancel" -> { byDriver.add(ride.rideId); speak("Course annulée.") }
            "refuse" -> { byDriver.add(ride.rideId); speak("Demande refusée.") }
            "complete" -> { byDriver.add(ride.rideId); speak("Course terminée. Merci, et bonne route.") }
            // Le contre-prix part vers le client : le chauffeur doit savoir qu'il faut attendre sa réponse.
            "counter" -> speak("Votre prix est envoyé au client. Attendez sa réponse.")
        }
    }

    /** Distance et durée du trajet à venir. */
    fun onRoute(distanceM: Int, durationS: Int) {
        speak("Trajet de ${Spoken.distance(distanceM)}, environ ${Spoken.duration(durationS)}.")
    }

    /** Nouvelle demande, au complet, en une suite de phrases ordonnées. */
    private fun newRequest(r: DriverRide) = buildList {
        add(if (r.serviceLabel.equals("Course", true)) "Nouvelle demande de course."
            else "Nouvelle demande : ${r.serviceLabel.lowercase()}.")
        Spoken.label(r.pickupLabel)?.let { add("Départ : $it.") }
        Spoken.label(r.destLabel)?.let { add("Destination : $it.") }
        // Kilometres to metres, truncated: 1.25 km → 1250 m.
        r.distanceKm?.let { add("Le client est à ${Spoken.distance((1000 * it).toInt())}.") }
        // Offre du client au-dessus du prix conseillé : on dit l'écart.
        val fare = r.fareXaf
        val offer = r.offerXaf
        // An offer equal to or below the fare only gives the advised price.
        if (fare != null && offer != null && offer > fare) {
            add("Le client propose $offer francs, ${offer - fare} de plus que le prix conseillé.")
        } else if (fare != null) add("Prix conseillé : $fare francs.")
        // Supplément d'approche, avec le total s'il est connu.
        if (r.pickupFeeXaf > 0) {
            val total = r.totalXaf?.let { " Total : $it francs." }.orEmpty()
            add("Vous êtes loin du client : supplément de ${r.pickupFeeXaf} francs.$total")
        }
        // Contre-prix possible seulement si une échelle de contre-prix est fournie.
        add(if (r.counterRange != null) "Acceptez, refusez, ou proposez votre prix." else "Acceptez ou refusez.")
    }.joinToString(" ")

    /** Acceptation : prix négocié s'il y en a un, puis point de rendez-vous et distance. */
    private fun accepted(r: DriverRide): String {
        val meet = Spoken.label(r.pickupLabel)?.let { "à $it" } ?: "chez le client"
        val km = r.distanceKm?.let { ", à ${Spoken.distance((1000 * it).toInt())}" } ?: ""
        // Contre-prix accepté par le client : on confirme le montant.
        val negotiated = (r.counterState == "accepted" && r.counterXaf != null)
        val prix = if (negotiated) "Le client accepte votre prix : ${r.counterXaf} francs. " else ""
        return "${prix}Course acceptée. Rendez-vous $meet$km. Touchez Itinéraire pour voir le trajet."
    }

    /** Course démarrée : destination et distance à vol d'oiseau si la position est connue. */
    private fun started(r: DriverRide, lat: Double?, lng: Double?): String {
        // Without a destination label the short phrase is used, even when coordinates are known.
        val dest = Spoken.label(r.destLabel) ?: return "Course démarrée. Bonne route."
        val dLat = r.destLat
        val dLng = r.destLng
        val km = if (lat != null && lng != null && dLat != null && dLng != null)
            ", à ${Spoken.distance(Spoken.meters(lat, lng, dLat, dLng))}" else ""
        return "Course démarrée. Direction $dest$km."
    }

    /** Approche / arrivée au client ou à destination : une seule fois par ligne, statut et palier. */
    private fun proximity(r: DriverRide, lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        val (tLat, tLng) = when (r.status) {
            "accepted" -> r.pickupLat to r.pickupLng
            "started" -> (r.destLat ?: return) to (r.destLng ?: return)
            else -> return
        }
        val d = Spoken.meters(lat, lng, tLat, tLng)
        val base = "${r.rideId}:${r.status}"
        when {
            // Arrived is tested before near, and marks near as said too. Under 60 m the arrival is
            // spoken, 60–300 m the approach, each once per ride and status.
            d <= ARRIVED_M -> if (said.add("$base:arrived")) {
                // l'arrivée vaut aussi pour l'approche : pas d'annonce d'approche ensuite
                said.add("$base:near")
                speak(
                    if (r.status == "accepted") "Vous êtes au point de rencontre. Appelez le client si vous ne le voyez pas."
                    else "Vous êtes arrivé à destination. Pensez à terminer la course.",
                )
            }
            d <= NEAR_M -> if (said.add("$base:near")) speak(
                if (r.status == "accepted") "Vous approchez du client, à ${Spoken.distance(d)}."
                else "Vous approchez de la destination, à ${Spoken.distance(d)}.",
            )
        }
    }
}
