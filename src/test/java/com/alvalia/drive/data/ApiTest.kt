package com.alvalia.drive.data

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Api's error mapping and request rules against a tiny local http server.
 *
 * Plain JUnit on purpose: this Api object lives in the JVM's own class loader, apart from the Api
 * copies of the Robolectric sandboxes (which read drive.api.base of the stub server), so its BASE
 * can point here without touching theirs. The property is restored right after Api has read it.
 */
class ApiTest {
    private class Req(val path: String, val token: String?, val body: JSONObject)

    companion object {
        private lateinit var server: HttpServer
        private lateinit var base: String
        @Volatile private var last: Req? = null
        /** What the server answers next: (status, body); a null status drops the connection. */
        @Volatile private var reply: Pair<Int?, String> = 200 to """{"ok":true}"""

        @BeforeClass @JvmStatic
        fun startServer() {
            server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8)
            server.createContext("/") { ex -> serve(ex) }
            server.start()
            base = "http://127.0.0.1:${server.address.port}/api/"
            val before = System.getProperty("drive.api.base")
            System.setProperty("drive.api.base", base)
            try {
                assertEquals("Api was initialised before this test in this class loader", base, Api.BASE)
            } finally {
                if (before == null) System.clearProperty("drive.api.base") else System.setProperty("drive.api.base", before)
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop(0)

        private fun serve(ex: HttpExchange) {
            val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            last = Req(ex.requestURI.path, ex.requestHeaders.getFirst("X-Drive-Token"), JSONObject(body))
            val (status, text) = reply
            if (status == null) { ex.close(); return }   // no reply at all
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun failure(status: Int?, text: String, call: suspend () -> Unit = { Api.logout("t") }): ApiException {
        reply = status to text
        try { runBlocking { call() } } catch (e: ApiException) { return e }
        throw AssertionError("no ApiException for $status $text")
    }

    @Test
    fun nonJsonRepliesAreNamedByHttpStatus() {
        failure(404, "<html>not found</html>").let {
            assertEquals("Service introuvable sur le serveur (HTTP 404) : /api/logout.php", it.message)
            assertEquals(404, it.http); assertNull(it.code)
        }
        failure(502, "Bad Gateway").let {
            assertEquals("Erreur du serveur (HTTP 502) dans /api/logout.php", it.message); assertEquals(502, it.http)
        }
        failure(200, "").let {
            assertEquals("Réponse invalide du serveur (HTTP 200) : /api/logout.php", it.message); assertEquals(200, it.http)
        }
    }

    @Test
    fun jsonFailuresKeepServerTextAndCode() {
        failure(401, """{"ok":false,"error":"Session expirée","code":"AUTH"}""").let {
            assertEquals("Session expirée", it.message); assertEquals("AUTH", it.code); assertEquals(401, it.http)
            assertEquals("AUTH", it.json!!.getString("code"))
        }
        // No error text: the message names the endpoint; an empty code is null.
        failure(200, """{"ok":false,"code":""}""").let {
            assertEquals("Erreur serveur (HTTP 200) : /api/logout.php", it.message); assertNull(it.code)
        }
        // "ok" missing counts as failure even on 200; "ok":true on an error status too.
        assertEquals("Erreur serveur (HTTP 200) : /api/logout.php", failure(200, "{}").message)
        failure(500, """{"ok":true,"error":"panne"}""").let { assertEquals("panne", it.message); assertEquals(500, it.http) }
    }

    @Test
    fun droppedConnectionIsNoConnection() {
        val e = failure(null, "")
        assertEquals("Pas de connexion au serveur. Vérifiez votre réseau.", e.message)
        assertEquals(0, e.http); assertNull(e.code)
    }

    @Test
    fun requestBodiesFollowTheirRules() = runBlocking<Unit> {
        reply = 200 to """{"ok":true,"rides":[]}"""
        // Token in both header and body; NaN readings dropped; has_engin absent stays null.
        val pos = Api.updatePosition("tok", 4.0, 9.7, Float.NaN, 12f, Float.NaN, online = true)
        last!!.let {
            assertEquals("/api/update_position.php", it.path); assertEquals("tok", it.token)
            assertEquals("tok", it.body.getString("token")); assertEquals(1, it.body.getInt("online"))
            assertFalse(it.body.has("heading")); assertFalse(it.body.has("accuracy_m")); assertTrue(it.body.has("speed_kmh"))
        }
        assertNull(pos.hasEngin)

        // enabled goes as 1/0, or is left out for a read.
        reply = 200 to """{"ok":true,"listed":true}"""
        Api.workOptin("tok", false); assertEquals(0, last!!.body.getInt("enabled"))
        Api.workOptin("tok", null); assertFalse(last!!.body.has("enabled"))

        // Client calls carry no token; a lone destination coordinate is not sent.
        reply = 200 to """{"ok":true,"ride":{"ride_id":5,"driver":{}}}"""
        Api.requestRide("uid", "N", "699", null, "moto", 4.0, 9.7, "A", "B", "", destLat = 4.1, destLng = null)
        last!!.let {
            assertNull(it.token); assertFalse(it.body.has("token")); assertFalse(it.body.has("dest_lat"))
            assertEquals(0, it.body.getInt("driver_id")); assertFalse(it.body.has("offer_xaf"))
        }
        Api.rideStatus("uid", 0); assertFalse(last!!.body.has("ride_id"))
        Api.rideStatus("uid", 9); assertEquals(9L, last!!.body.getLong("ride_id"))
    }

    @Test
    fun replyShapesOutsideTheErrorMapping() = runBlocking<Unit> {
        // A route under two points is no route; an empty alert url is null; no "ride" → null status.
        reply = 200 to """{"ok":true,"route":{"coordinates":[[9.7,4.0]]},"url":"","fare":null}"""
        assertNull(Api.rideRoute("uid", 1))
        assertNull(Api.alert("uid", 1, null, null, "police"))
        assertNull(Api.rideStatus("uid", 1))
        assertNull(Api.fare(4.0, 9.7, 4.1, 9.8, "MOTO"))
        // A missing "ride" after ok:true is the caller's JSONException, not an ApiException.
        try { Api.raiseOffer("uid", 1, 2000); fail("no exception") } catch (e: JSONException) { /* expected */ }
    }
}
