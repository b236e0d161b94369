/*
 * Checks what DriverVoice says as driver states arrive through onChange. Each test swaps the
 * speech hooks for a list and the screen-opening hook for a counter. The tests cover full reading
 * of new requests, raised offers and refused counters, why a ride vanished, proximity tiers, and
 * forgetting everything while offline. DriverVoice keeps per-ride memory across calls, so setUp
 * resets it and every test feeds states in order.
 */
package com.alvalia.drive.util

import com.alvalia.drive.data.DriverRide
import com.alvalia.drive.data.DriverState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** What the cab says, once per event (voice replaced by a list). */
class DriverVoiceTest {
    /**
     * Every sentence spoken, in order, drained by heard().
     */
    private val said = mutableListOf<String>()
    /**
     * How many times a spoken request asked to open the screen.
     */
    private var opened = 0
    /**
     * A pending ride whose 4.0, 9.7 pair is the point the proximity test measures the driver from.
     */
    private val base = DriverRide(1, "pending", "Course", null, null, 4.0, 9.7, null, null, null, null, null)

    @Before
    fun setUp() {
        // Clears the remembered rides and tiers that DriverVoice keeps across tests.
        DriverVoice.reset()
        DriverVoice.speak = { said += it }
        // done() is called at once, so onRequestSpoken runs synchronously inside onChange.
        DriverVoice.speakThen = { t, done -> said += t; done() }
        DriverVoice.onRequestSpoken = { opened++ }
    }

    private fun on(vararg rides: DriverRide, lat: Double? = null, lng: Double? = null, online: Boolean = true) =
        DriverVoice.onChange(DriverState.State(online = online, lat = lat, lng = lng, rides = rides.toList()))

    /**
     * Returns and clears, so each assertion sees only what the last calls said.
     */
    private fun heard(): List<String> = said.toList().also { said.clear() }

    @Test
    fun newRequestsAreReadInFullThenOpenTheScreen() {
        val r1 = base.copy(
            pickupLabel = "AKWA NORD", destLabel = "Bonapriso", distanceKm = 1.25, fareXaf = 2000, offerXaf = 2500,
            pickupFeeXaf = 300, totalXaf = 2800, canCounter = true, counterMinXaf = 1500, counterMaxXaf = 3000,
        )
        // 1.25 km is read as "1,3 kilomètre", and the all-capital label is lower-cased. 2500 −
        // 2000 gives "500 de plus". The 300 pickup fee and the 2800 total follow, and canCounter
        // adds the option to propose a price.
        on(r1)
        assertEquals(listOf(
            "Nouvelle demande de course. Départ : akwa nord. Destination : Bonapriso. Le client est à 1,3 kilomètre. " +
                "Le client propose 2500 francs, 500 de plus que le prix conseillé. " +
                "Vous êtes loin du client : supplément de 300 francs. Total : 2800 francs. Acceptez, refusez, ou proposez votre prix.",
        ), heard())
        assertEquals(1, opened)

        // Same state again: silence. A ride first seen accepted: silence. Offer not above the fare: advised price only.
        val r2 = base.copy(rideId = 2, serviceLabel = "Livraison", fareXaf = 2000, offerXaf = 2000)
        // Of the three rides only r2 is new and pending. Its offer equals the fare, so only the
        // advised price is read, with the service label in lower case.
        on(r1, r2, base.copy(rideId = 3, status = "accepted"))
        assertEquals(listOf("Nouvelle demande : livraison. Prix conseillé : 2000 francs. Acceptez ou refusez."), heard())
        assertEquals(2, opened)

        // r1's accepted counter and its acceptance become one sentence. Ride 3 going from accepted
        // to started gives its own line.
        on(r1.copy(status = "accepted", counterState = "accepted", counterXaf = 2600), r2, base.copy(rideId = 3, status = "started"))
        assertEquals(listOf(
            "Le client accepte votre prix : 2600 francs. Course acceptée. Rendez-vous à akwa nord, à 1,3 kilomètre. Touchez Itinéraire pour voir le trajet.",
            "Course démarrée. Bonne route.",
        ), heard())
    }

    @Test
    fun raisedOffersAndRefusedCounters() {
        val r = base.copy(fareXaf = 1800, offerXaf = 2000)
        on(r); heard()
        // A rise above the last offer heard is announced. A repeat or a drop (2400) is not.
        on(r.copy(offerXaf = 2500)); assertEquals(listOf("Le client augmente son prix : 2500 francs."), heard())
        on(r.copy(offerXaf = 2500)); on(r.copy(offerXaf = 2400)); assertEquals(emptyList<String>(), heard())

        // A first offer is measured against the advised fare.
        val r2 = base.copy(rideId = 2, fareXaf = 3000)
        on(r2); heard()
        // The first offer after the fare, 2500 against 3000, is not a rise and stays silent.
        on(r2.copy(offerXaf = 2500)); assertEquals(emptyList<String>(), heard())

        val c = base.copy(rideId = 4, counterState = "waiting", counterXaf = 1500)
        on(c); heard()
        on(c.copy(counterState = null))                                  // null state keeps "waiting"
        on(c.copy(counterState = "refused"))
        on(c.copy(counterState = "refused"))
        // "refused" is said once even when it arrives twice, and the null state in between does
        // not count as a change.
        assertEquals(listOf("Le client refuse votre prix. Vous pouvez accepter au prix d'avant, ou refuser la demande."), heard())
    }

    @Test
    fun vanishedRidesSayWhy() {
        val mine = base.copy(rideId = 5, status = "accepted")
        val rides = arrayOf(
            base.copy(rideId = 1, dispatch = true, counterState = "waiting", counterXaf = 1500),
            base.copy(rideId = 2, dispatch = true),
            base.copy(rideId = 3),
            base.copy(rideId = 4, status = "accepted"),
            mine,
        )
        on(*rides); heard()
        // A ride the driver completes is spoken at once and then drops out quietly.
        DriverVoice.onAction("complete", mine)
        assertEquals(listOf("Course terminée. Merci, et bonne route."), heard())
        on()
        // The remaining four vanish with different reasons: a dispatched ride with a waiting
        // counter, a dispatched ride, a plain pending ride, and an accepted ride taken as
        // cancelled by the client. A set is used because the order is not asserted.
        assertEquals(setOf(
            "Le client n'a pas accepté votre prix : la demande est passée à un autre conducteur.",
            "Temps écoulé : la demande est passée à un autre conducteur.",
            "La demande n'est plus disponible : elle a expiré, ou le client l'a annulée.",
            "Attention : le client a annulé la course.",
        ), said.toSet())
        assertEquals(4, heard().size)

        on(base.copy(rideId = 3)); assertEquals(1, heard().size)         // back again: a new request
    }

    @Test
    fun proximityOncePerTierAndOfflineForgets() {
        val r = base.copy(status = "accepted")
        // 0.0018° of latitude ≈ 200 m from the pickup, the first tier.
        on(r, lat = 4.0018, lng = 9.7)                                    // ~200 m
        assertEquals(listOf("Vous approchez du client, à 200 mètres."), heard())
        // About 150 m is still in the 200 m tier, so nothing is said again.
        on(r, lat = 4.00135, lng = 9.7); assertEquals(emptyList<String>(), heard())
        on(r, lat = 4.00027, lng = 9.7)                                   // ~30 m
        on(r, lat = 4.0001, lng = 9.7)
        // The ~30 m and ~11 m updates together give the meeting-point sentence only once.
        assertEquals(listOf("Vous êtes au point de rencontre. Appelez le client si vous ne le voyez pas."), heard())

        // Arrival first also stands for the approach.
        val s = base.copy(rideId = 2, status = "started", destLat = 4.1, destLng = 9.7)
        // At the destination first (0 m), then about 220 m away: the arrival already covers the
        // approach tier.
        on(r, s, lat = 4.1, lng = 9.7); on(r, s, lat = 4.098, lng = 9.7)
        assertEquals(listOf("Vous êtes arrivé à destination. Pensez à terminer la course."), heard())

        // Going offline says nothing but forgets everything, so ride 1 is read again as new.
        // opened reaches 1 only here because the accepted rides earlier never opened the screen.
        on(base, online = false); assertEquals(emptyList<String>(), heard())
        on(base); assertEquals(1, heard().size); assertEquals(1, opened)  // forgotten while offline
    }
}
