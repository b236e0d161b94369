package com.alvalia.drive.stub

/*
 * Stand-in for outside code: a small working replacement of the app's API server (the real one
 * can't be had here). HTTPS on 127.0.0.1 with a certificate made at start (the JDK's keytool, SAN
 * ip:127.0.0.1 + dns:localhost); this JVM is made to trust it through javax.net.ssl.trustStore, as
 * a phone trusts an installed certificate. No other address, no outside network.
 *
 *   POST /api/<endpoint>.php   JSON body → {"ok":true,…} | {"ok":false,"error","code"} (StubRules)
 *   GET  /api/update.json      update manifest (version from the seed; url + sha256 of the APK below)
 *   GET  /files/<name>.apk     the update APK (a small zip made at start)
 *   GET  /photos/<id>.png      driver photos (small solid PNGs made at start)
 *   GET  /tiles/{z}/{x}/{y}.png  satellite tiles of map_config (one solid PNG)
 *   GET  /track/<code>         public ride link (text)
 *
 * StubServer.start() (idempotent, one server per JVM, even across class loaders) returns the base
 * "https://127.0.0.1:PORT/api/" and sets the system property drive.api.base to it; reset() brings
 * the state back to the seed; advanceClock(ms) moves the server's clock (ttl, expiry, night).
 * main() runs it alone: prints the base and serves until killed (optional arg: the port), e.g.
 * java -cp <test classes>:<kotlin-stdlib>:<android-all (org.json)> com.alvalia.drive.stub.StubServer
 * (then curl -k). The JVM that calls the API must run start() before its first TLS use (an
 * OkHttpClient built earlier keeps the trust it had).
 * -Ddrive.stub.log=1 prints each request on stderr.
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private const val PASS = "drive-stub"
    /** Key in System.getProperties() holding [base, reset, advanceClock] of the JVM's one server. */
    private const val SHARED = "drive.stub.server"

    @Volatile private var base: String? = null
    private var rules: StubRules? = null
    private var sharedReset: Runnable? = null
    private var sharedAdvance: java.util.function.LongConsumer? = null
    @Volatile private var clockOffsetMs = 0L
    private var apk = ByteArray(0)
    private var apkName = ""
    private val log = System.getProperty("drive.stub.log") == "1"

    /** Starts the server once per JVM (later calls return the same base). */
    fun start(): String = start(0)

    private fun start(port: Int): String = synchronized(System.getProperties()) {
        base?.let { System.setProperty("drive.api.base", it); return it }
        // Started already from another class loader (e.g. another Robolectric sandbox): share it.
        (System.getProperties()[SHARED] as? Array<*>)?.let { s ->
            val b = s[0] as String
            sharedReset = s[1] as Runnable
            sharedAdvance = s[2] as java.util.function.LongConsumer
            base = b; System.setProperty("drive.api.base", b); return b
        }
        val ks = makeKeyStore()
        trust(ks)
        // Conscrypt's TLS when it is on the class path (Robolectric's), else the JDK's: under
        // Robolectric, Conscrypt is the first provider and SunJSSE's server side then fails on the
        // EC parameters Conscrypt answers for (whether the server starts before or after that).
        val conscrypt = try {
            Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as java.security.Provider
        } catch (_: Throwable) { null }
        val ssl = conscrypt?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASS.toCharArray())
        ssl.init(kmf.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "drive-stub").apply { isDaemon = true } }
        val origin = "https://127.0.0.1:${server.address.port}"
        val seed = JSONObject(
            (StubServer::class.java.getResourceAsStream("/stub-seed.json")
                ?: File("stubs/server/stub-seed.json").takeIf { it.isFile }?.inputStream()
                ?: error("stub-seed.json not found on the class path"))
                .use { it.readBytes().toString(Charsets.UTF_8) },
        )
        val up = seed.getJSONObject("update")
        apkName = "drive-${up.optString("version_name", up.getInt("version_code").toString())}.apk"
        apk = makeApk(up)
        rules = StubRules(seed, origin) { System.currentTimeMillis() + clockOffsetMs }
        server.createContext("/") { ex -> serve(ex, seed) }
        server.start()
        val b = "$origin/api/"
        base = b
        System.getProperties()[SHARED] = arrayOf<Any>(b, Runnable { reset() }, java.util.function.LongConsumer { advanceClock(it) })
        System.setProperty("drive.api.base", b)
        return b
    }

    /** Back to the seed state (drivers, sessions, rides) and the real clock. */
    fun reset() {
        val foreign = sharedReset
        if (foreign != null) { foreign.run(); return }
        clockOffsetMs = 0
        rules?.reset()
    }

    /** Moves the server's clock forward (request and counter-offer expiry, night fares). */
    fun advanceClock(ms: Long) {
        val foreign = sharedAdvance
        if (foreign != null) foreign.accept(ms) else clockOffsetMs += ms
    }

    @JvmStatic fun main(args: Array<String>) {
        val b = start(args.firstOrNull()?.toIntOrNull() ?: 0)
        println(b)
        System.out.flush()
        Thread.currentThread().join()
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────

    private fun serve(ex: HttpExchange, seed: JSONObject) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            if (log) System.err.println("stub: ${ex.requestMethod} $path $body")
            val r = rules!!
            when {
                path == "/api/update.json" -> {
                    val up = seed.getJSONObject("update")
                    val m = JSONObject().put("version_code", up.getInt("version_code"))
                        .put("version_name", up.optString("version_name")).put("required", up.optBoolean("required"))
                        .put("size", apk.size).put("url", base!!.removeSuffix("api/") + "files/$apkName")
                        .put("sha256", sha256(apk)).put("notes", up.optString("notes"))
                    send(ex, 200, "application/json; charset=utf-8", m.toString().toByteArray())
                }
                path.startsWith("/api/") && path.endsWith(".php") -> {
                    val endpoint = path.removePrefix("/api/").removeSuffix(".php")
                    val (status, reply) = try {
                        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
                        200 to r.handle(endpoint, json, ex.requestHeaders.getFirst("X-Drive-Token"))
                    } catch (e: StubError) {
                        e.http to JSONObject().put("ok", false).put("error", e.message).put("code", e.code).put("rides", e.rides)
                    } catch (e: org.json.JSONException) {
                        400 to JSONObject().put("ok", false).put("error", "Requête invalide : ${e.message}").put("code", "BAD_REQUEST")
                    }
                    if (log) System.err.println("stub: → $status $reply")
                    send(ex, status, "application/json; charset=utf-8", reply.toString().toByteArray())
                }
                path == "/files/$apkName" -> send(ex, 200, "application/vnd.android.package-archive", apk)
                path.matches(Regex("/photos/\\d+\\.png")) -> {
                    val id = path.substringAfterLast('/').removeSuffix(".png").toInt()
                    if (r.hasPhoto(id)) send(ex, 200, "image/png", png(64, 0x3070B0 + id * 0x251F13 and 0xFFFFFF))
                    else send(ex, 404, "text/plain", "no photo".toByteArray())
                }
                path.matches(Regex("/tiles/\\d+/\\d+/\\d+\\.png")) -> send(ex, 200, "image/png", png(256, 0x2E5E3A))
                path.startsWith("/track/") -> {
                    val ride = r.track(path.removePrefix("/track/"))
                    if (ride == null) send(ex, 404, "text/plain; charset=utf-8", "Lien inconnu.".toByteArray())
                    else send(ex, 200, "text/plain; charset=utf-8", r.trackText(ride).toByteArray())
                }
                else -> send(ex, 404, "text/plain", "Not found: $path".toByteArray())
            }
        } catch (e: Exception) {
            if (log) e.printStackTrace()
            try { send(ex, 500, "text/plain", (e.toString()).toByteArray()) } catch (_: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(status, -1); return }
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ── Certificate and trust ────────────────────────────────────────────────────────────────

    /** A fresh key pair + self-signed certificate for 127.0.0.1 / localhost, made with keytool. */
    private fun makeKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("drive-stub-tls").toFile()
        val file = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "drive-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
            "-dname", "CN=localhost, O=Drive stub", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-ext", "EKU=serverAuth",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val out = p.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12")
        file.inputStream().use { ks.load(it, PASS.toCharArray()) }
        file.delete(); dir.delete()
        return ks
    }

    /** The JVM's trust store becomes the JDK's CA certificates plus ours (set before any TLS use). */
    private fun trust(ks: KeyStore) {
        val ts = KeyStore.getInstance("PKCS12")
        ts.load(null, null)
        try {
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            if (cacerts.isFile) {
                val ca = KeyStore.getInstance(KeyStore.getDefaultType())
                cacerts.inputStream().use { ca.load(it, null) }
                for (a in ca.aliases()) if (ca.isCertificateEntry(a)) ts.setCertificateEntry(a, ca.getCertificate(a))
            }
        } catch (_: Exception) { /* ours alone then */ }
        ts.setCertificateEntry("drive-stub", ks.getCertificate("drive-stub"))
        val file = File.createTempFile("drive-stub-trust", ".p12")
        file.deleteOnExit()
        file.outputStream().use { ts.store(it, PASS.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    // ── Files made at start ──────────────────────────────────────────────────────────────────

    private fun makeApk(up: JSONObject): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            fun entry(name: String, data: ByteArray) {
                z.putNextEntry(ZipEntry(name).apply { time = 1_700_000_000_000L }); z.write(data); z.closeEntry()
            }
            entry("AndroidManifest.xml", ("<manifest package=\"com.alvalia.drive\" android:versionCode=\"" +
                up.getInt("version_code") + "\" android:versionName=\"" + up.optString("version_name") + "\"/>\n").toByteArray())
            entry("classes.dex", "dex\n035\u0000".toByteArray())
            entry("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: drive stub server\n".toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** A size × size PNG of one RGB colour. */
    private fun png(size: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0)
            repeat(size) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val def = Deflater(); def.setInput(raw.toByteArray()); def.finish()
        val idat = ByteArrayOutputStream(); val buf = ByteArray(8192)
        while (!def.finished()) idat.write(buf, 0, def.deflate(buf))
        def.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
            out.write(int(data.size))
            val td = type.toByteArray() + data
            out.write(td)
            out.write(int(CRC32().apply { update(td) }.value.toInt()))
        }
        val ihdr = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, (size shr 8).toByte(), size.toByte(), 0, 0, (size shr 8).toByte(), size.toByte()))
            write(byteArrayOf(8, 2, 0, 0, 0))   // 8 bits, RGB, deflate, no filter, no interlace
        }.toByteArray()
        chunk("IHDR", ihdr); chunk("IDAT", idat.toByteArray()); chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
