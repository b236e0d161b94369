/*
 * Wraps each backend service as a suspend function that posts a JSON body and turns the JSON reply
 * into app data types. Every public method builds a JSONObject of parameters and hands it to call.
 * call runs the request on the IO dispatcher, attaches the optional session token, and returns the
 * reply object only when both the HTTP status and the reply's "ok" flag report success. Any other
 * outcome becomes an ApiException with a user-facing French message, which the methods pass on
 * unchanged to their callers. The OkHttp client is created once and shared by every request.
 */
package com.alvalia.drive.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

/** Client HTTP JSON des services drive. */
object Api {
    /**
     * Every request shares these limits: connecting gives up after 12 seconds, and reading or
     * writing gives up after 20 seconds. When a limit is hit, OkHttp raises an IOException, which
     * call reports as a lost connection.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * The base is read once, when the object is first initialised, and endpoints are appended to
     * it without a separator. Any override through the system property must therefore end with a
     * slash.
     */
    internal val BASE: String = System.getProperty("drive.api.base") ?: "https://drive.example/api/"

    /**
     * The token goes into the body under "token" and also into the X-Drive-Token header. Callers
     * that leave out the body get a fresh empty JSONObject on each call.
     */
    private suspend fun call(endpoint: String, body: JSONObject = JSONObject(), token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // This put changes the caller's own object, so the body that was passed in also gains
            // the token field.
            if (token != null) body.put("token", token)
            val url = BASE + endpoint
            // Chemin (sans l'hôte) du service appelé, pour nommer l'endpoint en erreur.
            val path = url.substringAfter("://").substringAfter('/', url)
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(body.toString().toRequestBody(JSON_TYPE))
            if (token != null) req.header("X-Drive-Token", token)
            try {
                // use closes the response on both the return path and the throw path.
                client.newCall(req.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Réponse non-JSON : message selon le statut HTTP.
                    val json = try {
                        JSONObject(text)
                    } catch (e: JSONException) {
                        val cause = when {
                            resp.code == 404 -> "Service introuvable sur le serveur (HTTP 404) : /$path"
                            resp.code in 500..599 -> "Erreur du serveur (HTTP ${resp.code}) dans /$path"
                            else -> "Réponse invalide du serveur (HTTP ${resp.code}) : /$path"
                        }
                        throw ApiException(cause, http = resp.code)
                    }
                    // A reply fails in two cases: the status is outside 2xx, or "ok" is missing or
                    // false. For example, a 200 response with {"ok":false,"error":"x","code":"y"}
                    // throws ApiException("x", "y", 200, json).
                    if (!resp.isSuccessful || !json.optBoolean("ok", false)) {
                        // Sans message du serveur, le message nomme le service en échec.
                        val msg = json.optString("error").ifEmpty { "Erreur serveur (HTTP ${resp.code}) : /$path" }
                        val code = json.optString("code").ifEmpty { null }
                        throw ApiException(msg, code, resp.code, json)
                    }
                    json
                }
            } catch (e: IOException) {
                throw ApiException("Pas de connexion au serveur. Vérifiez votre réseau.")
            }
        }

    suspend fun login(identifier: String, password: String, device: String): JSONObject =
        call("login.php", JSONObject().put("identifier", identifier).put("password", password).put("device", device))

    suspend fun setPassword(token: String, newPassword: String) {
        call("set_password.php", JSONObject().put("new_password", newPassword), token)
    }

    /** Lire (enabled=null) ou définir la préférence « demandes hors-zone ». */
    suspend fun workOptin(token: String, enabled: Boolean?): WorkOptin {
        val body = JSONObject()
        // When enabled is null, the body has no "enabled" field, and the server is only asked for
        // the current setting. Otherwise the setting is sent as 1 or 0.
        if (enabled != null) body.put("enabled", if (enabled) 1 else 0)
        return WorkOptin.fromJson(call("work_optin.php", body, token))
    }

    suspend fun logout(token: String) {
        call("logout.php", JSONObject(), token)
    }

    suspend fun updatePosition(
        token: String, lat: Double, lng: Double, heading: Float?, speedKmh: Float?, accuracyM: Float?, online: Boolean,
    ): PositionReply {
        val body = JSONObject().put("lat", lat).put("lng", lng).put("online", if (online) 1 else 0)
        // These optional readings are sent only when they are present and not NaN. org.json's put
        // rejects a NaN double with a JSONException, so a NaN reading would otherwise abort the
        // whole update.
        if (heading != null && !heading.isNaN()) body.put("heading", heading.toDouble())
        if (speedKmh != null && !speedKmh.isNaN()) body.put("speed_kmh", speedKmh.toDouble())
        if (accuracyM != null && !accuracyM.isNaN()) body.put("accuracy_m", accuracyM.toDouble())
        val res = call("update_position.php", body, token)
        return PositionReply(
            rides = DriverRide.listFrom(res.optJSONArray("rides")),
            motoNo = res.str("moto_no"),
            vehicleType = res.str("vehicle_type"),
            // null si le serveur ne renseigne pas le statut.
            hasEngin = if (res.has("has_engin") && !res.isNull("has_engin")) res.optBoolean("has_engin") else null,
        )
    }

    /** Itinéraire routier calculé par le serveur. */
    suspend fun route(token: String, fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): RouteInfo {
        val body = JSONObject().put("from_lat", fromLat).put("from_lng", fromLng).put("to_lat", toLat).put("to_lng", toLng)
        return RouteInfo.fromJson(call("route.php", body, token))
    }

    suspend fun rideAction(token: String, rideId: Long, action: String, priceXaf: Int? = null): List<DriverRide> {
        val body = JSONObject().put("ride_id", rideId).put("action", action)
        if (priceXaf != null) body.put("price_xaf", priceXaf)
        val res = call("driver_ride_action.php", body, token)
        return DriverRide.listFrom(res.optJSONArray("rides"))
    }

    /** Chauffeurs proches ; jeton facultatif. */
    suspend fun nearby(lat: Double, lng: Double, radiusKm: Double, token: String? = null): List<NearbyDriver> {
        val body = JSONObject().put("lat", lat).put("lng", lng).put("radius_km", radiusKm)
        val res = call("drivers_nearby.php", body, token)
        return NearbyDriver.listFrom(res.optJSONArray("drivers"))
    }

    /** Publie une demande de course. Retourne la course créée. */
    suspend fun requestRide(
        clientUid: String, clientName: String, clientPhone: String, driverId: Int?,
        service: String, pickupLat: Double, pickupLng: Double,
        pickupLabel: String, destLabel: String, note: String, destLat: Double? = null, destLng: Double? = null, radiusKm: Int? = null, vehicleType: String? = null, offerXaf: Int? = null,
    ): ClientRide {
        val body = JSONObject()
            .put("client_uid", clientUid).put("client_name", clientName).put("client_phone", clientPhone)
            .put("driver_id", driverId ?: 0).put("service", service)
            .put("pickup_lat", pickupLat).put("pickup_lng", pickupLng)
            .put("pickup_label", pickupLabel).put("dest_label", destLabel).put("note", note)
        // The destination is sent only when both coordinates are known. A single coordinate on its
        // own is dropped.
        if (destLat != null && destLng != null) body.put("dest_lat", destLat).put("dest_lng", destLng)
        if (radiusKm != null) body.put("radius_km", radiusKm)
        if (vehicleType != null) body.put("vehicle_type", vehicleType)
        // Prix proposé par le client.
        if (offerXaf != null) body.put("offer_xaf", offerXaf)
        // No token is passed here. The client is identified only by clientUid in the body.
        val res = call("ride_request.php", body)
        // getJSONObject throws a JSONException if the reply lacks a "ride" object. That exception
        // is not converted to an ApiException.
        return ClientRide.fromJson(res.getJSONObject("ride"))
    }

    /** Devis tarifaire serveur selon le véhicule. */
    suspend fun fare(pickupLat: Double, pickupLng: Double, destLat: Double, destLng: Double, vehicleType: String): FareQuote? {
        val body = JSONObject().put("pickup_lat", pickupLat).put("pickup_lng", pickupLng)
            .put("dest_lat", destLat).put("dest_lng", destLng).put("vehicle_type", vehicleType)
        // This posts to the same fare.php endpoint as quote, but always with a destination and a
        // vehicle type.
        return FareQuote.fromJson(call("fare.php", body).optJSONObject("fare"))
    }

    /**
     * Devis en une requête : prix (si destination) et prise en charge.
     * [driverId], [radiusKm] et [vehicleType] ne sont envoyés que s'ils sont fournis.
     */
    suspend fun quote(pickupLat: Double, pickupLng: Double, destLat: Double?, destLng: Double?, driverId: Int?, radiusKm: Int?, vehicleType: String?): FareReply {
        val body = JSONObject().put("pickup_lat", pickupLat).put("pickup_lng", pickupLng)
        if (destLat != null && destLng != null) body.put("dest_lat", destLat).put("dest_lng", destLng)
        if (driverId != null) body.put("driver_id", driverId)
        if (radiusKm != null) body.put("radius_km", radiusKm)
        if (vehicleType != null) body.put("vehicle_type", vehicleType)
        val res = call("fare.php", body)
        // Both parts come from optJSONObject, so either one may be null when the server omits it.
        // For example, "fare" can be missing when no destination was sent.
        return FareReply(FareQuote.fromJson(res.optJSONObject("fare")), PickupQuote.fromJson(res.optJSONObject("pickup")))
    }

    /** Le client modifie son offre pour la course. */
    suspend fun raiseOffer(clientUid: String, rideId: Long, offerXaf: Int): ClientRide {
        val body = JSONObject().put("client_uid", clientUid).put("ride_id", rideId).put("offer_xaf", offerXaf)
        val res = call("ride_offer.php", body)
        return ClientRide.fromJson(res.getJSONObject("ride"))
    }

    /** Accepter ou refuser le prix proposé par le chauffeur. */
    suspend fun answerCounter(clientUid: String, rideId: Long, accept: Boolean): ClientRide {
        val body = JSONObject().put("client_uid", clientUid).put("ride_id", rideId).put("answer", if (accept) "accept" else "refuse")
        val res = call("ride_counter.php", body)
        return ClientRide.fromJson(res.getJSONObject("ride"))
    }

    /** Lien public de suivi de la course (à partager). Retourne l'URL. */
    suspend fun shareRide(clientUid: String, rideId: Long): String {
        val body = JSONObject().put("client_uid", clientUid).put("ride_id", rideId)
        // A missing "url" makes getString throw a JSONException instead of an ApiException.
        return call("ride_share.php", body).getString("url")
    }

    /** Envoie une alerte sur la course (avec la position si connue). Retourne l'URL publique si fournie. */
    suspend fun alert(clientUid: String, rideId: Long, lat: Double?, lng: Double?, action: String): String? {
        val body = JSONObject().put("client_uid", clientUid).put("ride_id", rideId).put("action", action)
        if (lat != null && lng != null) body.put("lat", lat).put("lng", lng)
        // optString returns "" when "url" is missing, and that empty string is mapped to null.
        return call("ride_alert.php", body).optString("url").ifEmpty { null }
    }

    /** Récupère la config satellite. */
    suspend fun mapConfig(): SatelliteConfig? = SatelliteConfig.fromJson(call("map_config.php").optJSONObject("satellite"))

    /** Le lieu actuel depuis les coordonnées. */
    suspend fun here(lat: Double, lng: Double): List<PlaceSuggestion> {
        val res = call("here.php", JSONObject().put("lat", lat).put("lng", lng))
        return PlaceSuggestion.listFrom(res.optJSONArray("places"))
    }

    /** Recherche de lieux (autocomplétion départ/destination). */
    suspend fun places(query: String, lat: Double?, lng: Double?): List<PlaceSuggestion> {
        val body = JSONObject().put("q", query)
        if (lat != null && lng != null) body.put("lat", lat).put("lng", lng)
        val res = call("places.php", body)
        return PlaceSuggestion.listFrom(res.optJSONArray("places"))
    }

    /**
     * État de la course du client ; ride_id n'est envoyé que si rideId > 0.
     * Retourne l'état, ou null si aucune course.
     */
    suspend fun rideStatus(clientUid: String, rideId: Long): ClientRide? {
        val body = JSONObject().put("client_uid", clientUid)
        // A rideId of 0 or less leaves the id out, so the server looks up the course by clientUid
        // alone.
        if (rideId > 0) body.put("ride_id", rideId)
        // The method returns null when "ride" is absent or is not a JSON object.
        val o = call("ride_status.php", body).optJSONObject("ride") ?: return null
        return ClientRide.fromJson(o)
    }

    /**
     * Itinéraire routier de la course. null si le serveur n'en fournit pas ou s'il a moins de deux points.
     */
    suspend fun rideRoute(clientUid: String, rideId: Long): RouteInfo? {
        val body = JSONObject().put("client_uid", clientUid).put("ride_id", rideId)
        val r = call("ride_route.php", body).optJSONObject("route") ?: return null
        // A route with zero or one point cannot form a line, so it is reported as null, just like
        // a missing route.
        return RouteInfo.fromJson(r).takeIf { it.points.size >= 2 }
    }

    /** Le client annule sa course. */
    suspend fun cancelRide(clientUid: String, rideId: Long) {
        // The reply content is ignored. Only a failure, raised as an ApiException by call, reaches
        // the caller.
        call("ride_cancel.php", JSONObject().put("client_uid", clientUid).put("ride_id", rideId))
    }
}
