/*
 * Keeps the app's local state in one private SharedPreferences file: the chosen role, the driver
 * token and profile JSON, the client identity, the active ride, map settings and the last choices.
 * Every property reads prefs on each access and writes with apply(). The write reaches disk
 * asynchronously but is visible to later reads in the same process. Driver login state is derived
 * from the stored token. saveDriver must run before driver returns a profile or
 * updateDriverVehicle changes anything. clearDriver drops the driver data but keeps the role and
 * the client fields.
 */
package com.alvalia.drive.data

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/** Persistance locale (SharedPreferences). */
class Session(context: Context) {
    /**
     * The application context is used so that the stored reference does not keep an Activity
     * context alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("sicos_drive", Context.MODE_PRIVATE)

    // ── Rôle choisi ──
    var role: String
        get() = prefs.getString(K_ROLE, "") ?: ""
        set(v) = prefs.edit().putString(K_ROLE, v).apply()

    // ── Conducteur ──
    val token: String? get() = prefs.getString(K_TOKEN, null)
    /**
     * An empty stored token counts as logged out, the same as an absent one.
     */
    val isDriverLoggedIn: Boolean get() = !token.isNullOrEmpty()

    var pwdPending: Boolean
        get() = prefs.getBoolean(K_PWD_PENDING, false)
        set(v) = prefs.edit().putBoolean(K_PWD_PENDING, v).apply()

    /** Préférence statut en ligne. */
    var wantOnline: Boolean
        get() = prefs.getBoolean(K_WANT_ONLINE, false)
        set(v) = prefs.edit().putBoolean(K_WANT_ONLINE, v).apply()

    /** Invite batterie déjà montrée. */
    var batteryPromptShown: Boolean
        get() = prefs.getBoolean(K_BATTERY_PROMPT, false)
        set(v) = prefs.edit().putBoolean(K_BATTERY_PROMPT, v).apply()

    /**
     * Any exception while parsing the stored JSON yields null instead of propagating.
     */
    val driver: DriverProfile? get() {
        val raw = prefs.getString(K_DRIVER, null) ?: return null
        return try { DriverProfile.fromJson(JSONObject(raw)) } catch (e: Exception) { null }
    }

    /**
     * Token, profile and flag go through one editor, so a single apply() writes them together.
     */
    fun saveDriver(token: String, driverJson: String, pwdPending: Boolean) {
        prefs.edit()
            .putString(K_TOKEN, token)
            .putString(K_DRIVER, driverJson)
            .putBoolean(K_PWD_PENDING, pwdPending)
            .apply()
    }

    /** Met à jour le véhicule du conducteur stocké. */
    fun updateDriverVehicle(vehicleType: String, hasEngin: Boolean) {
        // With no stored profile there is nothing to patch. On a parse failure the stored JSON is
        // left as it was.
        val raw = prefs.getString(K_DRIVER, null) ?: return
        try {
            val o = JSONObject(raw)
            o.put("vehicle_type", vehicleType); o.put("has_engin", hasEngin)
            prefs.edit().putString(K_DRIVER, o.toString()).apply()
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * wantOnline is also forced to false, so the online preference does not carry over after
     * logout.
     */
    fun clearDriver() {
        // Le rôle est conservé.
        prefs.edit()
            .remove(K_TOKEN).remove(K_DRIVER).remove(K_PWD_PENDING)
            .putBoolean(K_WANT_ONLINE, false)
            .apply()
    }

    // ── Client ──
    /** Identifiant client anonyme, stable une fois créé. */
    val clientUid: String get() {
        // The id is created on the first read and persisted. Later reads return the same value
        // until the prefs are cleared.
        var uid = prefs.getString(K_CLIENT_UID, null)
        if (uid.isNullOrEmpty()) {
            uid = UUID.randomUUID().toString()
            prefs.edit().putString(K_CLIENT_UID, uid).apply()
        }
        return uid
    }

    var clientName: String
        get() = prefs.getString(K_CLIENT_NAME, "") ?: ""
        set(v) = prefs.edit().putString(K_CLIENT_NAME, v).apply()
    var clientPhone: String
        get() = prefs.getString(K_CLIENT_PHONE, "") ?: ""
        set(v) = prefs.edit().putString(K_CLIENT_PHONE, v).apply()

    /**
     * Reads 0 when no ride id has been stored.
     */
    var activeRideId: Long
        get() = prefs.getLong(K_ACTIVE_RIDE, 0L)
        set(v) = prefs.edit().putLong(K_ACTIVE_RIDE, v).apply()

    /** Rayon (km), 5 par défaut. */
    var radiusKm: Int
        get() = prefs.getInt(K_RADIUS, 5)
        set(v) = prefs.edit().putInt(K_RADIUS, v).apply()

    /** Dernière destination choisie. */
    var lastDest: PlaceSuggestion?
        get() = try {
        // A blank or missing name makes the whole getter return null. A missing lat or lng comes
        // back as NaN from optDouble, which mirrors the setter leaving NaN coordinates out.
        prefs.getString(K_LAST_DEST, null)?.let { raw ->
            val o = JSONObject(raw)
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return null
            PlaceSuggestion(name, null, o.optDouble("lat"), o.optDouble("lng"), null)
        }
    } catch (e: Exception) { null }

        set(v) {
        if (v == null) {
            prefs.edit().remove(K_LAST_DEST).apply()
        } else {
            val o = JSONObject().put("name", v.name)
            // NaN coordinates are not written, so such an entry stores only the name.
            if (!v.lat.isNaN() && !v.lng.isNaN()) o.put("lat", v.lat).put("lng", v.lng)
            prefs.edit().putString(K_LAST_DEST, o.toString()).apply()
        }
    }

    /** Dernier complément mémorisé. */
    var lastExtra: Int
        get() = prefs.getInt(K_LAST_EXTRA, 0)
        set(v) = prefs.edit().putInt(K_LAST_EXTRA, v).apply()

    // ── Fond de carte : routier (défaut) ou satellite ──
    var mapSatellite: Boolean
        get() = prefs.getBoolean(K_MAP_SAT, false)
        set(v) = prefs.edit().putBoolean(K_MAP_SAT, v).apply()

    /** Dernière config de tuiles satellite mémorisée. */
    var satelliteConfig: SatelliteConfig?
        get() = try {
        // The stored value is re-checked through SatelliteConfig.fromJson. A saved config whose
        // URL is not https or lacks {z} therefore reads as null.
        prefs.getString(K_SAT_CFG, null)?.let { SatelliteConfig.fromJson(JSONObject(it)) }
    } catch (e: Exception) { null }

        set(v) =
        prefs.edit().putString(K_SAT_CFG, v?.toJson()).apply()

    /**
     * The K_ constants are the preference key names. Renaming one leaves any data saved under the
     * old key unread.
     */
    companion object {
        const val ROLE_CLIENT = "client"
        const val ROLE_DRIVER = "driver"
        private const val K_ROLE = "role"
        private const val K_TOKEN = "driver_token"
        private const val K_DRIVER = "driver_json"
        private const val K_PWD_PENDING = "pwd_pending"
        private const val K_WANT_ONLINE = "want_online"
        private const val K_BATTERY_PROMPT = "battery_prompt"
        private const val K_CLIENT_UID = "client_uid"
        private const val K_CLIENT_NAME = "client_name"
        private const val K_CLIENT_PHONE = "client_phone"
        private const val K_ACTIVE_RIDE = "active_ride"
        private const val K_RADIUS = "radius_km"
        private const val K_LAST_DEST = "last_dest"
        private const val K_LAST_EXTRA = "last_extra"
        private const val K_MAP_SAT = "map_satellite"
        private const val K_SAT_CFG = "satellite_config"
    }
}
