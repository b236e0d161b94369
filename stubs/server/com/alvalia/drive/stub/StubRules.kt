package com.alvalia.drive.stub

/*
 * Stand-in for outside code: the rules of the app's API server (the real one can't be had here),
 * used by StubServer. State lives in memory, seeded from /stub-seed.json; every reply is computed
 * from the request and that state. The rules, kept simple:
 *
 * - Session: login.php checks phone (digits; a leading 237 is ignored) + password and hands out a
 *   random token; must_set_password is the driver's flag (true in the seed for a first login) and
 *   set_password.php (6–30 digits) clears it. Driver calls take the token from the body or the
 *   X-Drive-Token header; an unknown or logged-out token is HTTP 401 code "AUTH". logout.php drops
 *   the token and takes the driver offline.
 * - Drivers: update_position.php stores the position/heading and online=1/0, and replies with the
 *   driver's open rides (pending, accepted, started). A driver is busy while holding an accepted or
 *   started ride; free = online, has_engin, not busy, position known.
 * - Distances: straight line (haversine) for distance_m / distance_km; "road" distance = the
 *   length of a staircase route (4 lat/lng steps) between the two points, used for routes, trip_m,
 *   pickup_m; duration = road distance at the vehicle type's speed.
 * - Fare (fare.php, both forms): base + per km of road distance (tariff of the vehicle type;
 *   unknown types use AUTRE), rounded up to 100; night (22:00–05:59 at utc_offset_h) adds
 *   night_percent, rounded up to 100. estimated = the vehicle type was not known (none given, no
 *   driver found) so the AUTRE tariff was used. The quote form also gives "pickup" for the named
 *   driver or, without one, the nearest free driver of the wanted type in the radius.
 * - Approach fee: pickup_fee_xaf = pickup_xaf_per_km per started km of road distance beyond
 *   pickup_free_m between the driver and the pickup; total_xaf = (offer or fare) + fee.
 * - Requests (ride_request.php): one open ride per client; a named driver must be free (dispatch
 *   false); with driver_id 0 the ride goes to the nearest free driver of the wanted vehicle type
 *   within radius_km of the pickup (dispatch true). A pending ride lives request_ttl_s (ttl_s).
 *   When it expires or the driver refuses: a dispatch ride passes to the next nearest free driver
 *   not yet tried (new ttl), else it ends "expired"; a ride for a named driver ends "expired"
 *   (time) or "refused" (driver).
 * - Offers: the client's offer is kept between the fare and offer_max_xaf = offer_max_factor ×
 *   fare; ride_offer.php raises it (pending, no counter waiting) above the current price, up to
 *   the maximum.
 * - Counter-offers: a driver may send one per ride while pending and the fare is known, between
 *   counter_min_xaf = price + 100 and counter_max_xaf = offer_max_xaf, in steps of 100. It waits
 *   counter_ttl_s (counter_state "waiting", the request stays alive meanwhile); the client accepts (ride accepted at that price,
 *   "accepted") or refuses / lets it time out ("refused"): a dispatch ride then passes to the next
 *   driver, otherwise the driver may still accept the earlier price or refuse (new request ttl).
 * - Driver actions: accept (pending → accepted, not while busy with another ride), refuse, counter,
 *   start (accepted → started), complete (started → completed), cancel (pending/accepted/started →
 *   cancelled). The client cancels a pending or accepted ride (ride_cancel.php).
 * - Client calls are identified by client_uid: a ride of another client is "not found".
 *   ride_status.php without ride_id gives the client's open ride (or ride null).
 * - ride_route.php: accepted → driver to pickup, started → driver to destination; otherwise null.
 * - ride_share.php gives the ride's public link (/track/<code>, served); ride_alert.php records an
 *   alert (police, sicos_call, sicos_whatsapp, relative), sets alert=true and gives the link.
 * - Work listing (work_optin.php): eligible = a photo and a declared vehicle (has_engin), else the
 *   reason; listing needs eligibility (409 "NOT_ELIGIBLE"), unlisting is always allowed.
 * - places.php: names/details holding every word of q (accents and case ignored), nearest first
 *   when a position is given, at most 8. here.php: places within 1 km of the point, nearest first.
 * Errors are {"ok":false,"error":…,"code":…} with an HTTP status (400, 401, 404, 409).
 */

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A refused request: HTTP status, French message, code (and the driver's rides when useful). */
internal class StubError(val http: Int, msg: String, val code: String, val rides: JSONArray? = null) : Exception(msg)

internal class StubRules(private val seed: JSONObject, private val origin: String, private val now: () -> Long) {

    class Driver(o: JSONObject) {
        val id = o.getInt("id"); val phone: String = o.getString("phone"); var password: String = o.getString("password")
        val name: String = o.getString("name"); val fullName: String = o.optString("full_name", name)
        val court: String = o.optString("court"); val vehicleType: String = o.optString("vehicle_type", "AUTRE")
        val vehicle: String = o.optString("vehicle"); val motoNo: String? = o.s("moto_no"); val plate: String? = o.s("plate")
        var hasEngin = o.optBoolean("has_engin", true); val photo = o.optBoolean("photo", false)
        var mustSetPassword = o.optBoolean("must_set_password", false); var online = o.optBoolean("online", false)
        var lat: Double? = o.d("lat"); var lng: Double? = o.d("lng")
        var heading: Int? = if (o.isNull("heading")) null else o.optInt("heading")
        val metier: String? = o.s("metier"); val commune: String? = o.s("commune")
        val departement: String? = o.s("departement"); val region: String? = o.s("region")
        var listed = o.optBoolean("listed", false)
    }

    class Ride(
        val id: Long, val clientUid: String, val clientName: String, val clientPhone: String, val service: String,
        val pickupLat: Double, val pickupLng: Double, val pickupLabel: String?, val destLabel: String?, val note: String?,
        val destLat: Double?, val destLng: Double?, val wanted: String?, val radiusKm: Double, val dispatch: Boolean,
        var driverId: Int, val shareCode: String,
    ) {
        var status = "pending"; var expiresAt = 0L
        var fareXaf: Int? = null; var tripM: Int? = null; var night = false
        var offerXaf: Int? = null; var pickupFeeXaf = 0; var pickupM = 0
        var counterXaf: Int? = null; var counterState: String? = null; var counterUntil = 0L
        val tried = HashSet<Int>(); var alert = false; val alerts = JSONArray()
        val open get() = status == "pending" || status == "accepted" || status == "started"
        val price get() = offerXaf ?: fareXaf
    }

    private val rnd = SecureRandom()
    private val ttlMs = seed.optInt("request_ttl_s", 60) * 1000L
    private val counterTtlMs = seed.optInt("counter_ttl_s", 45) * 1000L
    private val offerFactor = seed.optInt("offer_max_factor", 3)
    private val drivers = LinkedHashMap<Int, Driver>()
    private val places = ArrayList<JSONObject>()
    private val tokens = HashMap<String, Int>()
    private val rides = LinkedHashMap<Long, Ride>()
    private var nextRideId = 1001L

    init { reset() }

    @Synchronized fun reset() {
        drivers.clear(); places.clear(); tokens.clear(); rides.clear(); nextRideId = 1001L
        val ds = seed.getJSONArray("drivers")
        for (i in 0 until ds.length()) Driver(ds.getJSONObject(i)).let { drivers[it.id] = it }
        val ps = seed.getJSONArray("places")
        for (i in 0 until ps.length()) places.add(ps.getJSONObject(i))
    }

    fun photoUrl(d: Driver): String? = if (d.photo) "$origin/photos/${d.id}.png" else null
    @Synchronized fun hasPhoto(id: Int): Boolean = drivers[id]?.photo == true
    fun shareUrl(r: Ride) = "$origin/track/${r.shareCode}"
    @Synchronized fun track(code: String): Ride? = rides.values.firstOrNull { it.shareCode == code }

    /** One endpoint ("login" for login.php): the reply, or a StubError. */
    @Synchronized fun handle(endpoint: String, b: JSONObject, headerToken: String?): JSONObject {
        sweep()
        val token = b.s("token") ?: headerToken
        return when (endpoint) {
            "login" -> login(b)
            "set_password" -> setPassword(auth(token), b)
            "logout" -> { val d = auth(token); tokens.remove(token); d.online = false; ok() }
            "work_optin" -> workOptin(auth(token), b)
            "update_position" -> updatePosition(auth(token), b)
            "route" -> { val d = auth(token); route(b.req("from_lat"), b.req("from_lng"), b.req("to_lat"), b.req("to_lng"), d.vehicleType).put("ok", true) }
            "driver_ride_action" -> driverAction(auth(token), b)
            "drivers_nearby" -> nearby(b, token?.let { auth(it) })
            "ride_request" -> rideRequest(b)
            "fare" -> fare(b)
            "ride_offer" -> rideOffer(b)
            "ride_counter" -> rideCounter(b)
            "ride_share" -> clientRide(b).let { ok().put("url", shareUrl(it)) }
            "ride_alert" -> rideAlert(b)
            "map_config" -> ok().put("satellite", JSONObject().put("url", "$origin/tiles/{z}/{x}/{y}.png")
                .put("tile_size", seed.getJSONObject("satellite").optInt("tile_size", 256))
                .put("attribution", seed.getJSONObject("satellite").optString("attribution")))
            "here" -> here(b)
            "places" -> placesSearch(b)
            "ride_status" -> rideStatus(b)
            "ride_route" -> rideRoute(b)
            "ride_cancel" -> rideCancel(b)
            else -> throw StubError(404, "Service inconnu : $endpoint.php", "NOT_FOUND")
        }
    }

    // ── Sessions ─────────────────────────────────────────────────────────────────────────────

    private fun login(b: JSONObject): JSONObject {
        val id = digits(b.s("identifier")); val pwd = b.optString("password")
        if (id.isEmpty() || pwd.isEmpty()) throw StubError(400, "Numéro et mot de passe requis.", "BAD_REQUEST")
        val d = drivers.values.firstOrNull { digits(it.phone) == id }
        if (d == null || d.password != pwd) throw StubError(401, "Numéro ou mot de passe incorrect.", "BAD_LOGIN")
        val token = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = d.id
        return ok().put("token", token).put("must_set_password", d.mustSetPassword).put("driver", profile(d))
    }

    private fun auth(token: String?): Driver =
        token?.let { tokens[it] }?.let { drivers[it] } ?: throw StubError(401, "Session expirée : reconnectez-vous.", "AUTH")

    private fun setPassword(d: Driver, b: JSONObject): JSONObject {
        val p = b.optString("new_password")
        if (!p.matches(Regex("[0-9]{6,30}"))) throw StubError(400, "Le mot de passe doit compter 6 à 30 chiffres.", "BAD_PASSWORD")
        d.password = p; d.mustSetPassword = false
        return ok()
    }

    private fun profile(d: Driver) = JSONObject().put("id", d.id).put("name", d.name).put("full_name", d.fullName)
        .put("court", d.court).put("phone", d.phone).put("photo", photoUrl(d)).put("vehicle_type", d.vehicleType)
        .put("vehicle", d.vehicle).put("moto_no", d.motoNo).put("has_engin", d.hasEngin)

    private fun workOptin(d: Driver, b: JSONObject): JSONObject {
        val reason = when {
            !d.photo -> "Ajoutez une photo de profil pour être inscrit."
            !d.hasEngin -> "Déclarez votre engin pour être inscrit."
            else -> null
        }
        if (b.has("enabled")) {
            val want = b.optInt("enabled", 0) == 1
            if (want && reason != null) throw StubError(409, reason, "NOT_ELIGIBLE")
            d.listed = want
        }
        val preview = JSONObject().put("name", d.fullName).put("metier", d.metier).put("commune", d.commune)
            .put("departement", d.departement).put("region", d.region).put("photo", photoUrl(d))
        return ok().put("listed", d.listed).put("eligible", reason == null).put("reason", reason).put("preview", preview)
    }

    private fun updatePosition(d: Driver, b: JSONObject): JSONObject {
        d.lat = b.req("lat"); d.lng = b.req("lng"); d.online = b.optInt("online", 0) == 1
        b.d("heading")?.let { d.heading = ((it.roundToInt() % 360) + 360) % 360 }
        return ok().put("rides", driverRides(d)).put("moto_no", d.motoNo).put("vehicle_type", d.vehicleType).put("has_engin", d.hasEngin)
    }

    // ── Geometry, fares ──────────────────────────────────────────────────────────────────────

    private fun straightM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6_371_000.0; val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat)
        val dp = p2 - p1; val dl = Math.toRadians(bLng - aLng)
        val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Staircase route: 4 steps, each a move in latitude then in longitude. [lng, lat] points. */
    private fun routePoints(aLat: Double, aLng: Double, bLat: Double, bLng: Double): List<DoubleArray> {
        val pts = ArrayList<DoubleArray>(); pts.add(doubleArrayOf(aLng, aLat))
        for (i in 1..4) {
            val lat = aLat + (bLat - aLat) * i / 4; val prevLng = aLng + (bLng - aLng) * (i - 1) / 4
            pts.add(doubleArrayOf(prevLng, lat)); pts.add(doubleArrayOf(aLng + (bLng - aLng) * i / 4, lat))
        }
        return pts
    }

    private fun roadM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Int =
        routePoints(aLat, aLng, bLat, bLng).zipWithNext { p, q -> straightM(p[1], p[0], q[1], q[0]) }.sum().roundToInt()

    private fun tariff(type: String?): JSONObject? = type?.let { seed.getJSONObject("tariffs").optJSONObject(it) }

    private fun route(aLat: Double, aLng: Double, bLat: Double, bLng: Double, type: String?): JSONObject {
        val m = roadM(aLat, aLng, bLat, bLng)
        val kmh = (tariff(type) ?: tariff("AUTRE")!!).optDouble("speed_kmh", 20.0)
        val coords = JSONArray()
        routePoints(aLat, aLng, bLat, bLng).forEach { coords.put(JSONArray().put(it[0]).put(it[1])) }
        return JSONObject().put("distance_m", m).put("duration_s", (m / (kmh / 3.6)).roundToInt()).put("coordinates", coords)
    }

    private fun up100(x: Double) = (ceil(x / 100.0) * 100).toInt()

    private fun isNight(): Boolean {
        val h = Math.floorMod(now() / 3_600_000L + seed.optInt("utc_offset_h", 1), 24L)
        return h >= 22 || h < 6
    }

    /** Fare block: fare_xaf, distance_m, night, estimated. */
    private fun fareOf(pLat: Double, pLng: Double, dLat: Double, dLng: Double, type: String?): JSONObject {
        val t = tariff(type); val tf = t ?: tariff("AUTRE")!!
        val m = roadM(pLat, pLng, dLat, dLng); val night = isNight()
        var fare = up100(tf.getInt("base_xaf") + tf.getInt("per_km_xaf") * m / 1000.0)
        if (night) fare = up100(fare * (100 + seed.optInt("night_percent", 25)) / 100.0)
        return JSONObject().put("fare_xaf", fare).put("distance_m", m).put("night", night).put("estimated", t == null)
    }

    private fun pickupOf(d: Driver, lat: Double, lng: Double): Pair<Int, Int> {
        val m = roadM(d.lat!!, d.lng!!, lat, lng)
        val over = m - seed.optInt("pickup_free_m", 2000)
        return m to if (over <= 0) 0 else ceil(over / 1000.0).toInt() * seed.optInt("pickup_xaf_per_km", 100)
    }

    private fun busy(d: Driver) = rides.values.any { it.driverId == d.id && (it.status == "accepted" || it.status == "started") }
    private fun free(d: Driver) = d.online && d.hasEngin && d.lat != null && d.lng != null && !busy(d)

    private fun nearestFree(lat: Double, lng: Double, type: String?, radiusKm: Double, skip: Set<Int> = emptySet()): Driver? =
        drivers.values.filter { free(it) && it.id !in skip && (type == null || it.vehicleType == type) }
            .map { it to straightM(lat, lng, it.lat!!, it.lng!!) }
            .filter { it.second <= radiusKm * 1000 }.minByOrNull { it.second }?.first

    private fun fare(b: JSONObject): JSONObject {
        val pLat = b.req("pickup_lat"); val pLng = b.req("pickup_lng")
        val dLat = b.d("dest_lat"); val dLng = b.d("dest_lng")
        val named = b.optInt("driver_id", 0).takeIf { it > 0 }?.let { drivers[it] ?: throw StubError(404, "Conducteur introuvable.", "NOT_FOUND") }
        val wanted = b.s("vehicle_type")
        val radius = radiusOf(b)
        val driver = named ?: nearestFree(pLat, pLng, wanted, radius)
        val res = ok()
        if (dLat != null && dLng != null) res.put("fare", fareOf(pLat, pLng, dLat, dLng, wanted ?: driver?.vehicleType))
        if (driver?.lat != null) {
            val (m, fee) = pickupOf(driver, pLat, pLng)
            res.put("pickup", JSONObject().put("pickup_fee_xaf", fee).put("pickup_m", m).put("driver_id", driver.id))
        }
        return res
    }

    private fun radiusOf(b: JSONObject) = (b.d("radius_km") ?: seed.optDouble("default_radius_km", 5.0)).coerceIn(1.0, 50.0)

    // ── Drivers around ───────────────────────────────────────────────────────────────────────

    private fun nearby(b: JSONObject, me: Driver?): JSONObject {
        val lat = b.req("lat"); val lng = b.req("lng"); val radius = (b.d("radius_km") ?: 5.0).coerceIn(0.1, 50.0)
        val list = drivers.values.filter { it.online && it.lat != null && it.lng != null && it.id != me?.id }
            .map { it to straightM(lat, lng, it.lat!!, it.lng!!) }.filter { it.second <= radius * 1000 }.sortedBy { it.second }
        val arr = JSONArray()
        for ((d, m) in list) arr.put(JSONObject().put("id", d.id).put("name", d.name).put("court", d.court)
            .put("vehicle_type", d.vehicleType).put("vehicle", d.vehicle).put("photo", photoUrl(d))
            .put("lat", d.lat).put("lng", d.lng).put("distance_m", m.roundToInt()).put("busy", busy(d))
            .put("moto_no", d.motoNo).put("heading", d.heading).put("has_engin", d.hasEngin)
            .put("pickup_fee_xaf", pickupOf(d, lat, lng).second))
        return ok().put("drivers", arr)
    }

    // ── Rides ────────────────────────────────────────────────────────────────────────────────

    private fun offerMax(r: Ride) = r.fareXaf?.let { it * offerFactor }

    /** Gives the ride to [d]: fare for its vehicle, approach fee, fresh ttl, no counter. */
    private fun assign(r: Ride, d: Driver) {
        r.driverId = d.id; r.tried.add(d.id); r.status = "pending"; r.expiresAt = now() + ttlMs
        r.counterXaf = null; r.counterState = null; r.counterUntil = 0
        if (r.destLat != null && r.destLng != null) {
            val f = fareOf(r.pickupLat, r.pickupLng, r.destLat, r.destLng, d.vehicleType)
            r.fareXaf = f.getInt("fare_xaf"); r.tripM = f.getInt("distance_m")
            r.offerXaf = r.offerXaf?.let { o -> up100(o.toDouble()).coerceIn(r.fareXaf!!, offerMax(r)!!) }
        }
        val (m, fee) = pickupOf(d, r.pickupLat, r.pickupLng); r.pickupM = m; r.pickupFeeXaf = fee
    }

    /** Refusal or time out: a dispatch ride moves on to the next free driver, else it ends. */
    private fun passOn(r: Ride, endStatus: String) {
        val next = if (r.dispatch) nearestFree(r.pickupLat, r.pickupLng, r.wanted, r.radiusKm, r.tried) else null
        if (next != null) assign(r, next) else r.status = if (r.dispatch) "expired" else endStatus
    }

    private fun counterRefused(r: Ride) {
        r.counterState = "refused"; r.counterUntil = 0
        if (r.dispatch) passOn(r, "expired") else r.expiresAt = now() + ttlMs
    }

    /** Applies the clock: counter-offers and pending requests whose time is over. */
    private fun sweep() {
        val t = now()
        for (r in rides.values.toList()) {
            if (r.status != "pending") continue
            if (r.counterState == "waiting" && t >= r.counterUntil) counterRefused(r)
            if (r.status == "pending" && r.counterState != "waiting" && t >= r.expiresAt) passOn(r, "expired")
        }
    }

    private fun ttlS(until: Long) = ((until - now()).coerceAtLeast(0) + 999) / 1000

    private fun rideRequest(b: JSONObject): JSONObject {
        val uid = b.s("client_uid") ?: throw StubError(400, "Client inconnu.", "BAD_REQUEST")
        val name = b.s("client_name") ?: throw StubError(400, "Indiquez votre nom.", "BAD_REQUEST")
        val phone = digits(b.s("client_phone"))
        if (phone.length !in 9..15) throw StubError(400, "Numéro de téléphone invalide.", "BAD_REQUEST")
        val pLat = b.req("pickup_lat"); val pLng = b.req("pickup_lng")
        if (rides.values.any { it.clientUid == uid && it.open }) throw StubError(409, "Vous avez déjà une course en cours.", "ACTIVE_RIDE")
        val driverId = b.optInt("driver_id", 0); val wanted = b.s("vehicle_type"); val radius = radiusOf(b)
        val driver = if (driverId > 0) {
            val d = drivers[driverId] ?: throw StubError(404, "Conducteur introuvable.", "NOT_FOUND")
            if (!free(d)) throw StubError(409, "${d.name} n'est pas disponible pour le moment.", "DRIVER_BUSY")
            d
        } else nearestFree(pLat, pLng, wanted, radius)
            ?: throw StubError(409, "Aucun conducteur libre dans un rayon de ${radius.roundToInt()} km.", "NO_DRIVER")
        val code = ByteArray(8).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val r = Ride(nextRideId++, uid, name, phone, b.optString("service", "COURSE").ifBlank { "COURSE" }.uppercase(),
            pLat, pLng, b.s("pickup_label"), b.s("dest_label"), b.s("note"), b.d("dest_lat"), b.d("dest_lng"),
            if (driverId > 0) null else wanted, radius, driverId <= 0, driver.id, code)
        r.offerXaf = b.optInt("offer_xaf", 0).takeIf { it > 0 }
        assign(r, driver)
        rides[r.id] = r
        return ok().put("ride", clientJson(r))
    }

    /** The client's ride named in the body; another client's ride is "not found". */
    private fun clientRide(b: JSONObject): Ride {
        val uid = b.s("client_uid") ?: throw StubError(400, "Client inconnu.", "BAD_REQUEST")
        val r = rides[b.optLong("ride_id", 0)]
        if (r == null || r.clientUid != uid) throw StubError(404, "Course introuvable.", "NOT_FOUND")
        return r
    }

    private fun rideStatus(b: JSONObject): JSONObject {
        val uid = b.s("client_uid") ?: throw StubError(400, "Client inconnu.", "BAD_REQUEST")
        val id = b.optLong("ride_id", 0)
        val r = if (id > 0) rides[id]?.takeIf { it.clientUid == uid }
            else rides.values.lastOrNull { it.clientUid == uid && it.open }
        return ok().put("ride", r?.let { clientJson(it) } ?: JSONObject.NULL)
    }

    private fun rideOffer(b: JSONObject): JSONObject {
        val r = clientRide(b); val offer = b.optInt("offer_xaf", 0)
        if (r.status != "pending") throw StubError(409, "La course n'est plus en attente.", "STATE")
        if (r.counterState == "waiting") throw StubError(409, "Répondez d'abord au prix proposé par le conducteur.", "STATE")
        val max = offerMax(r) ?: throw StubError(409, "Prix inconnu : indiquez une destination.", "OFFER")
        if (offer % 100 != 0 || offer <= (r.price ?: 0) || offer > max)
            throw StubError(409, "Offre refusée : entre ${(r.price ?: 0) + 100} et $max F, par pas de 100.", "OFFER")
        r.offerXaf = offer
        return ok().put("ride", clientJson(r))
    }

    private fun rideCounter(b: JSONObject): JSONObject {
        val r = clientRide(b)
        if (r.status != "pending" || r.counterState != "waiting") throw StubError(409, "Aucun prix en attente de réponse.", "STATE")
        when (b.optString("answer")) {
            "accept" -> { r.offerXaf = r.counterXaf; r.counterState = "accepted"; r.status = "accepted" }
            "refuse" -> counterRefused(r)
            else -> throw StubError(400, "Réponse inconnue.", "BAD_REQUEST")
        }
        return ok().put("ride", clientJson(r))
    }

    private fun rideAlert(b: JSONObject): JSONObject {
        val r = clientRide(b); val action = b.optString("action")
        if (action !in setOf("police", "sicos_call", "sicos_whatsapp", "relative")) throw StubError(400, "Alerte inconnue.", "BAD_REQUEST")
        r.alert = true
        r.alerts.put(JSONObject().put("action", action).put("lat", b.d("lat")).put("lng", b.d("lng")).put("at", now()))
        return ok().put("url", shareUrl(r))
    }

    private fun rideRoute(b: JSONObject): JSONObject {
        val r = clientRide(b); val d = drivers[r.driverId]
        val route = when {
            d?.lat == null || d.lng == null -> null
            r.status == "accepted" -> route(d.lat!!, d.lng!!, r.pickupLat, r.pickupLng, d.vehicleType)
            r.status == "started" && r.destLat != null && r.destLng != null -> route(d.lat!!, d.lng!!, r.destLat, r.destLng, d.vehicleType)
            else -> null
        }
        return ok().put("route", route ?: JSONObject.NULL)
    }

    private fun rideCancel(b: JSONObject): JSONObject {
        val r = clientRide(b)
        if (r.status == "started") throw StubError(409, "La course a déjà commencé.", "STATE")
        if (r.open) r.status = "cancelled"
        return ok().put("ride", clientJson(r))
    }

    private fun driverRides(d: Driver) = JSONArray().also { a -> rides.values.filter { it.driverId == d.id && it.open }.forEach { a.put(driverJson(it, d)) } }

    private fun driverAction(d: Driver, b: JSONObject): JSONObject {
        val r = rides[b.optLong("ride_id", 0)]?.takeIf { it.driverId == d.id && it.open }
            ?: throw StubError(404, "Cette demande n'est plus disponible.", "NOT_FOUND", driverRides(d))
        fun state(ok: Boolean, msg: String) { if (!ok) throw StubError(409, msg, "STATE", driverRides(d)) }
        when (b.optString("action")) {
            "accept" -> {
                state(r.status == "pending", "Cette demande n'est plus en attente.")
                state(!busy(d), "Terminez d'abord votre course en cours.")
                // Accepting while the own counter-offer waits drops it: the earlier price holds.
                if (r.counterState == "waiting") { r.counterState = null; r.counterXaf = null }
                r.status = "accepted"
            }
            "refuse" -> { state(r.status == "pending", "Cette demande n'est plus en attente."); passOn(r, "refused") }
            "counter" -> {
                state(canCounter(r), "Contre-offre impossible sur cette demande.")
                val p = if (b.isNull("price_xaf")) -1 else b.optInt("price_xaf", -1)
                val lo = r.price!! + 100; val hi = offerMax(r)!!
                if (p % 100 != 0 || p < lo || p > hi) throw StubError(400, "Prix entre $lo et $hi F, par pas de 100.", "BAD_PRICE", driverRides(d))
                r.counterXaf = p; r.counterState = "waiting"; r.counterUntil = now() + counterTtlMs
                r.expiresAt = maxOf(r.expiresAt, r.counterUntil)
            }
            "start" -> { state(r.status == "accepted", "Acceptez d'abord la course."); r.status = "started" }
            "complete" -> { state(r.status == "started", "La course n'a pas commencé."); r.status = "completed" }
            "cancel" -> r.status = "cancelled"
            else -> throw StubError(400, "Action inconnue.", "BAD_REQUEST", driverRides(d))
        }
        return ok().put("rides", driverRides(d))
    }

    private fun canCounter(r: Ride): Boolean {
        val max = offerMax(r) ?: return false
        return r.status == "pending" && r.counterState == null && r.price!! + 100 <= max
    }

    // ── Ride JSON for each side ──────────────────────────────────────────────────────────────

    private fun driverJson(r: Ride, d: Driver): JSONObject {
        val can = canCounter(r); val waiting = r.counterState == "waiting"
        return JSONObject().put("ride_id", r.id).put("status", r.status).put("service_label", label(r.service))
            .put("client_name", r.clientName).put("client_phone", r.clientPhone)
            .put("pickup_lat", r.pickupLat).put("pickup_lng", r.pickupLng).put("pickup_label", r.pickupLabel)
            .put("dest_label", r.destLabel).put("note", r.note)
            .put("ttl_s", if (r.status == "pending") ttlS(if (waiting) r.counterUntil else r.expiresAt) else null)
            .put("distance_km", d.lat?.let { km(straightM(it, d.lng!!, r.pickupLat, r.pickupLng)) })
            .put("dest_lat", r.destLat).put("dest_lng", r.destLng).put("fare_xaf", r.fareXaf).put("trip_m", r.tripM)
            .put("dispatch", r.dispatch).put("offer_xaf", r.offerXaf).put("pickup_fee_xaf", r.pickupFeeXaf)
            .put("pickup_m", r.pickupM).put("total_xaf", r.price?.plus(r.pickupFeeXaf))
            .put("counter_xaf", r.counterXaf).put("counter_state", r.counterState).put("can_counter", can)
            .put("counter_min_xaf", if (can) r.price!! + 100 else null).put("counter_max_xaf", if (can) offerMax(r) else null)
    }

    private fun clientJson(r: Ride): JSONObject {
        val d = drivers.getValue(r.driverId); val engaged = r.status == "accepted" || r.status == "started"
        val driver = JSONObject().put("id", d.id).put("name", d.name).put("court", d.court).put("photo", photoUrl(d))
            .put("vehicle_type", d.vehicleType).put("vehicle", d.vehicle).put("phone", if (engaged) d.phone else null)
            .put("lat", d.lat).put("lng", d.lng).put("plate", d.plate).put("moto_no", d.motoNo)
        val waiting = r.counterState == "waiting"
        return JSONObject().put("ride_id", r.id).put("status", r.status).put("service_label", label(r.service))
            .put("ttl_s", if (r.status == "pending") ttlS(r.expiresAt) else null)
            .put("driver_distance_km", d.lat?.let { km(straightM(it, d.lng!!, r.pickupLat, r.pickupLng)) })
            .put("driver", driver).put("dest_label", r.destLabel).put("dest_lat", r.destLat).put("dest_lng", r.destLng)
            .put("dispatch", r.dispatch).put("fare_xaf", r.fareXaf).put("trip_m", r.tripM).put("offer_xaf", r.offerXaf)
            .put("offer_max_xaf", offerMax(r)).put("pickup_fee_xaf", r.pickupFeeXaf).put("pickup_m", r.pickupM)
            .put("total_xaf", r.price?.plus(r.pickupFeeXaf)).put("counter_xaf", r.counterXaf).put("counter_state", r.counterState)
            .put("counter_ttl_s", if (waiting) ttlS(r.counterUntil) else null)
            .put("counter_total_xaf", r.counterXaf?.plus(r.pickupFeeXaf)).put("alert", r.alert)
            .put("sos", JSONObject().put("police", seed.optString("police_phone", "117")).put("sicos", seed.optString("help_phone")))
    }

    /** What the public ride link shows. */
    @Synchronized fun trackText(r: Ride): String {
        sweep(); val d = drivers.getValue(r.driverId)
        return "Course ${r.id} : ${r.status}\nConducteur : ${d.name} (${d.vehicle} ${d.court})" +
            (d.lat?.let { "\nPosition : $it, ${d.lng}" } ?: "") + "\nDépart : ${r.pickupLabel ?: ""}\nDestination : ${r.destLabel ?: ""}\n"
    }

    private fun label(service: String) = when (service) {
        "COURSE" -> "Course"; "COLIS" -> "Colis"; "LIVRAISON" -> "Livraison"; "AUTRE" -> "Autre service"
        else -> service.lowercase().replaceFirstChar { it.uppercase() }
    }

    private fun km(m: Double) = Math.round(m / 10.0) / 100.0

    // ── Places ───────────────────────────────────────────────────────────────────────────────

    private fun placeJson(p: JSONObject, lat: Double?, lng: Double?) = JSONObject().put("name", p.getString("name"))
        .put("detail", p.s("detail")).put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))
        .put("distance_m", if (lat != null && lng != null) straightM(lat, lng, p.getDouble("lat"), p.getDouble("lng")).roundToInt() else null)

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    private fun placesSearch(b: JSONObject): JSONObject {
        val words = fold(b.optString("q")).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        val lat = b.d("lat"); val lng = b.d("lng")
        val hits = if (words.isEmpty()) emptyList() else places.filter { p ->
            val text = fold(p.getString("name") + " " + p.optString("detail")); words.all { it in text }
        }
        val sorted = if (lat != null && lng != null) hits.sortedBy { straightM(lat, lng, it.getDouble("lat"), it.getDouble("lng")) } else hits
        return ok().put("places", JSONArray(sorted.take(8).map { placeJson(it, lat, lng) }))
    }

    private fun here(b: JSONObject): JSONObject {
        val lat = b.req("lat"); val lng = b.req("lng")
        val near = places.map { it to straightM(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }
            .filter { it.second <= 1000 }.sortedBy { it.second }.take(5)
        return ok().put("places", JSONArray(near.map { placeJson(it.first, lat, lng) }))
    }

    companion object {
        fun ok(): JSONObject = JSONObject().put("ok", true)
        fun digits(s: String?): String = s.orEmpty().filter { it.isDigit() }.let { if (it.length == 12 && it.startsWith("237")) it.substring(3) else it }
        fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k).trim().ifEmpty { null }
        fun JSONObject.d(k: String): Double? = if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() && !it.isInfinite() }
        fun JSONObject.req(k: String): Double = d(k) ?: throw StubError(400, "Champ manquant : $k.", "BAD_REQUEST")
    }
}
