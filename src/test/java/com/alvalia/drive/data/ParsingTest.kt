/*
 * Checks how the data types turn server JSON into values: the str, dbl and intOrNull helpers, each
 * type's fromJson, and listFrom for arrays. Each test builds a JSONObject or JSONArray literal,
 * parses it and asserts the value chosen for absent, null, empty or malformed fields. The tests
 * share no state.
 */
package com.alvalia.drive.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Parsing rules of the server's replies. Plain JVM: org.json here is the real code of android-all
 * (on the test class path), not the android.jar stubs.
 */
class ParsingTest {
    /**
     * A malformed literal throws JSONException here, before the code under test runs.
     */
    private fun j(s: String) = JSONObject(s)

    @Test
    fun fieldHelpersTreatAbsentNullAndEmptyAsMissing() {
        // Covers an empty string, JSON null, a plain string, a non-numeric string and numeric
        // zero; "none" is an absent key.
        val o = j("""{"a":"","b":null,"c":"x","n":"abc","z":0}""")
        // str gives null for "", for JSON null and for an absent key alike.
        assertNull(o.str("a")); assertNull(o.str("b")); assertNull(o.str("none")); assertEquals("x", o.str("c"))
        // dbl gives null instead of throwing when the value is a non-numeric string ("abc");
        // numeric 0 comes back as 0.0.
        assertNull(o.dbl("b")); assertNull(o.dbl("n")); assertNull(o.dbl("none")); assertEquals(0.0, o.dbl("z")!!, 0.0)
        // 0 is a value, not "missing".
        assertNull(o.intOrNull("b")); assertNull(o.intOrNull("none")); assertEquals(0, o.intOrNull("z"))
    }

    @Test
    fun driverRideDefaultsAndNulls() {
        // Nearly every field is missing, so each default is pinned; fare_xaf 0 is present to show
        // that zero is kept.
        val r = DriverRide.fromJson(j("""{"client_name":null,"note":"","ttl_s":null,"fare_xaf":0}"""))
        // A missing id becomes 0, a missing status "", and a missing service label falls back to
        // "Course".
        assertEquals(0L, r.rideId); assertEquals("", r.status); assertEquals("Course", r.serviceLabel)
        // Missing pickup coordinates read as NaN, not 0.
        assertTrue(r.pickupLat.isNaN() && r.pickupLng.isNaN())
        // note shows that an empty string is null; distanceKm shows that an absent key is null.
        assertNull(r.clientName); assertNull(r.note); assertNull(r.ttlS); assertNull(r.distanceKm)
        // Amounts default to 0 and flags to false.
        assertEquals(0, r.fareXaf); assertEquals(0, r.pickupFeeXaf); assertFalse(r.dispatch); assertFalse(r.canCounter)

        // Only a pending ride has a counter-offer awaiting a reply.
        assertTrue(DriverRide.fromJson(j("""{"status":"pending","counter_state":"waiting"}""")).counterWaiting)
        // The same counter_state with status accepted gives false, so counterWaiting depends on
        // both fields.
        assertFalse(DriverRide.fromJson(j("""{"status":"accepted","counter_state":"waiting"}""")).counterWaiting)

        // The list skips non-objects and tolerates a missing array.
        assertEquals(emptyList<DriverRide>(), DriverRide.listFrom(null))
        // Only the object element is kept; 1, "x" and null are skipped without an exception.
        assertEquals(listOf(7L), DriverRide.listFrom(JSONArray("""[1,"x",null,{"ride_id":7}]""")).map { it.rideId })
    }

    @Test
    fun counterRangeIsTheMultiplesOf100WithinTheBounds() {
        // A bound is put only when it is given, so a null argument means an absent key, not JSON
        // null.
        fun range(min: Int?, max: Int?, can: Boolean = true) = DriverRide.fromJson(
            JSONObject().put("can_counter", can).apply {
                if (min != null) put("counter_min_xaf", min)
                if (max != null) put("counter_max_xaf", max)
            },
        ).counterRange
        // 1250 rounds up to 1300 and 1980 rounds down to 1900: the range runs from the first to
        // the last multiple of 100 inside the bounds, both ends included.
        assertEquals(1300..1900, range(1250, 1980))
        // Equal bounds that are a multiple of 100 give a range of one value.
        assertEquals(1200..1200, range(1200, 1200))
        assertNull(range(1210, 1290))           // no multiple of 100 in between
        // With can_counter false there is no range, even though the bounds allow one.
        assertNull(range(1000, 2000, can = false))
        // Either bound missing gives null.
        assertNull(range(null, 2000)); assertNull(range(1000, null))
    }

    @Test
    fun clientRideNeedsADriverAndReadsSos() {
        // A ride without a driver object throws instead of taking defaults, so callers must catch
        // JSONException.
        assertThrows(JSONException::class.java) { ClientRide.fromJson(j("""{"status":"pending"}""")) }
        // A driver given as a string instead of an object throws too.
        assertThrows(JSONException::class.java) { ClientRide.fromJson(j("""{"driver":"x"}""")) }

        val bare = ClientRide.fromJson(j("""{"driver":{}}"""))
        assertFalse(bare.isActive)               // absent status is ""
        // With no sos block, the police number defaults to "117" and sicosPhone is null.
        assertEquals("117", bare.policePhone); assertNull(bare.sicosPhone)
        assertEquals(0, bare.driver.id); assertEquals("AUTRE", bare.driver.vehicleType); assertEquals("", bare.driver.name)
        assertNull(bare.driver.lat); assertNull(bare.driver.phone)

        // An empty police string falls back to the same default as a missing one; sicos is read as
        // given.
        val sos = ClientRide.fromJson(j("""{"driver":{},"sos":{"police":"","sicos":"+237600"}}"""))
        assertEquals("117", sos.policePhone); assertEquals("+237600", sos.sicosPhone)
        assertEquals("112", ClientRide.fromJson(j("""{"driver":{},"sos":{"police":"112"}}""")).policePhone)

        // The status is the assertion message, so a failure names the status that broke.
        for (s in listOf("pending", "accepted", "started")) assertTrue(s, ClientRide.fromJson(j("""{"driver":{},"status":"$s"}""")).isActive)
        assertFalse(ClientRide.fromJson(j("""{"driver":{},"status":"completed"}""")).isActive)

        // A counter-offer is shown only while pending, waiting, and with an amount.
        fun waiting(extra: String) = ClientRide.fromJson(j("""{"driver":{},"counter_state":"waiting"$extra}""")).counterWaiting
        assertTrue(waiting(""","status":"pending","counter_xaf":1500"""))
        // Without counter_xaf the ride is not waiting, even in the waiting state.
        assertFalse(waiting(""","status":"pending""""))
        assertFalse(waiting(""","status":"accepted","counter_xaf":1500"""))
    }

    @Test
    fun nearbyDriverDefaults() {
        val d = NearbyDriver.fromJson(j("{}"))
        // The defaults favour availability: not busy and with a vehicle, so orderable is true.
        assertNull(d.heading); assertFalse(d.busy); assertTrue(d.hasEngin); assertTrue(d.orderable)
        assertEquals("AUTRE", d.vehicleType); assertTrue(d.lat.isNaN()); assertNull(d.photo)
        // A JSON null heading is null, not 0.
        assertNull(NearbyDriver.fromJson(j("""{"heading":null}""")).heading)
        assertEquals(0, NearbyDriver.fromJson(j("""{"heading":0}""")).heading)   // 0 = north, a real heading
        // Being busy alone, or lacking a vehicle alone, is enough to make a driver not orderable.
        assertFalse(NearbyDriver.fromJson(j("""{"busy":true}""")).orderable)
        assertFalse(NearbyDriver.fromJson(j("""{"has_engin":false}""")).orderable)
        // The nested array and the string are skipped.
        assertEquals(listOf(3), NearbyDriver.listFrom(JSONArray("""[{"id":3},[],"y"]""")).map { it.id })
        assertEquals(0, NearbyDriver.listFrom(null).size)
    }

    @Test
    fun quotesAreNullOnlyWithoutTheirAmount() {
        // A quote is null only when there is no JSON or no fare amount; the other fields don't
        // matter.
        assertNull(FareQuote.fromJson(null))
        assertNull(FareQuote.fromJson(j("""{"distance_m":900}""")))
        assertNull(FareQuote.fromJson(j("""{"fare_xaf":null}""")))
        // fare_xaf 0 is a real quote; the other fields default to 0 and false.
        assertEquals(FareQuote(0, 0, false, false), FareQuote.fromJson(j("""{"fare_xaf":0}""")))
        assertEquals(FareQuote(1500, 900, true, true), FareQuote.fromJson(j("""{"fare_xaf":1500,"distance_m":900,"night":true,"estimated":true}""")))

        assertNull(PickupQuote.fromJson(null))
        // For a pickup quote the required key is pickup_fee_xaf; pickup_m and driver_id alone give
        // null.
        assertNull(PickupQuote.fromJson(j("""{"pickup_m":500,"driver_id":4}""")))
        assertNull(PickupQuote.fromJson(j("""{"pickup_fee_xaf":null}""")))
        assertEquals(PickupQuote(200, 0, 0), PickupQuote.fromJson(j("""{"pickup_fee_xaf":200}""")))
    }

    @Test
    fun routeCoordinatesAreLngLatAndBadPointsAreSkipped() {
        // Each pair arrives longitude first. Entries with one number, a string or null are
        // skipped, and a third number is ignored.
        val r = RouteInfo.fromJson(j("""{"distance_m":1200,"duration_s":300,"coordinates":[[9.7,4.05],[9.8],"x",null,[9.9,4.1,12]]}"""))
        // Each pair is swapped to (lat, lng): [9.7,4.05] becomes 4.05 to 9.7.
        assertEquals(listOf(4.05 to 9.7, 4.1 to 9.9), r.points)
        assertEquals(1200, r.distanceM); assertEquals(300, r.durationS)
        // With no coordinates key the list is empty, not null.
        assertEquals(emptyList<Pair<Double, Double>>(), RouteInfo.fromJson(j("{}")).points)
    }

    @Test
    fun satelliteConfigAcceptsOnlyHttpsTemplatesWithZ() {
        assertNull(SatelliteConfig.fromJson(null))
        assertNull(SatelliteConfig.fromJson(j("{}")))
        assertNull(SatelliteConfig.fromJson(j("""{"url":""}""")))
        // http is refused even with a full {z}/{x}/{y} template.
        assertNull(SatelliteConfig.fromJson(j("""{"url":"http://t.example/{z}/{x}/{y}.png"}""")))
        // https without a {z} placeholder is refused.
        assertNull(SatelliteConfig.fromJson(j("""{"url":"https://t.example/tile.png"}""")))
        val c = SatelliteConfig.fromJson(j("""{"url":"https://t.example/{z}/{x}/{y}.png"}"""))!!
        // tileSize defaults to 256 and attribution to "".
        assertEquals(256, c.tileSize); assertEquals("", c.attribution)
        // toJson writes what fromJson reads.
        val full = SatelliteConfig("https://t.example/{z}/{x}/{y}", 512, "© X")
        // The round trip keeps a non-default size and attribution.
        assertEquals(full, SatelliteConfig.fromJson(JSONObject(full.toJson())))
    }

    @Test
    fun workOptinAndProfileDefaults() {
        // An empty reason reads as null; listed and eligible default to false.
        val w = WorkOptin.fromJson(j("""{"reason":""}"""))
        assertFalse(w.listed); assertFalse(w.eligible); assertNull(w.reason)
        assertEquals("", w.name); assertNull(w.metier); assertNull(w.photo)
        // The name, commune and region are read from the nested preview object; an empty commune
        // becomes null.
        val w2 = WorkOptin.fromJson(j("""{"listed":true,"eligible":true,"reason":"ok","preview":{"name":"Ali","commune":"","region":"Littoral"}}"""))
        assertTrue(w2.listed && w2.eligible); assertEquals("ok", w2.reason)
        assertEquals("Ali", w2.name); assertNull(w2.commune); assertEquals("Littoral", w2.region)

        // An empty photo and a null moto_no both read as null.
        val p = DriverProfile.fromJson(j("""{"photo":"","moto_no":null}"""))
        assertEquals(0, p.id); assertEquals("", p.name); assertEquals("", p.phone)
        assertEquals("AUTRE", p.vehicleType); assertTrue(p.hasEngin); assertNull(p.photo); assertNull(p.motoNo)
    }

    @Test
    fun placeSuggestionsDropOnlyIncompleteEntries() {
        // The entries are: A complete, an empty name, no lat, a null lng, a bare number, and D
        // with its optional fields.
        val l = PlaceSuggestion.listFrom(JSONArray(
            """[{"name":"A","lat":1,"lng":2},{"name":"","lat":1,"lng":2},{"name":"B","lng":2},
               {"name":"C","lat":1,"lng":null},7,{"name":"D","lat":3,"lng":4,"detail":"d","distance_m":80}]""",
        ))
        // Only entries with a non-empty name and both coordinates are kept, in array order.
        assertEquals(listOf("A", "D"), l.map { it.name })
        // The optional detail and distance stay null when they are absent.
        assertNull(l[0].distanceM); assertNull(l[0].detail)
        assertEquals(80, l[1].distanceM)
        assertEquals(0, PlaceSuggestion.listFrom(null).size)
    }
}
