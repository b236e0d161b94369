/*
 * Exercises UpdateManager, a single object shared by the whole sandbox, through its phases OFFER,
 * DOWNLOADING, ALLOW and READY. It also covers Updater.check, which judges a downloaded file
 * against whatever offer is current. Each test clears the offer before and after it runs and swaps
 * onChange for a counter. The download test serves bytes from a local HttpServer and pumps the
 * main looper until the phase leaves DOWNLOADING.
 */
package com.alvalia.drive.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.alvalia.drive.update.UpdateManager.Phase
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * UpdateManager's phases and Updater's file check. UpdateManager is one object per sandbox: each
 * test uses its own version codes and leaves no offer behind.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Counts onChange calls, so tests can assert how many notifications a receive() produced.
     */
    private var changes = 0
    /**
     * The onChange that was installed before the test, put back in tearDown so the counter does
     * not leak into other tests.
     */
    private var savedOnChange: (() -> Unit)? = null

    @Before
    fun setUp() {
        // Updater's one OkHttp client per sandbox may be built here first: it must trust the stub server too.
        com.alvalia.drive.stub.StubServer.start()
        // Drops any offer left by an earlier test, since the same UpdateManager object survives
        // between tests.
        UpdateManager.receive(null)
        savedOnChange = UpdateManager.onChange
        UpdateManager.onChange = { changes++ }
        // Each test starts without install permission, so install() stops at ALLOW until a test
        // grants the permission.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun tearDown() {
        UpdateManager.receive(null)
        UpdateManager.onChange = savedOnChange
    }

    /**
     * Builds an AppUpdate directly, bypassing parse(). That is why the download test can use an
     * http URL to its local server.
     */
    private fun offer(code: Long, required: Boolean = false, size: Long = 3, sha: String? = null, url: String = "https://u.example/a.apk") =
        AppUpdate(code, "v$code", required, size, "notes", url, sha)

    /**
     * Writes the bytes at the path Updater expects for this offer, creating the parent folder
     * first.
     */
    private fun apk(u: AppUpdate, bytes: ByteArray): File =
        Updater.fileFor(ctx, u).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Lower-case hex digest, the same form parse() keeps.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test
    fun sameVersionKeepsThePhaseNewVersionStartsOver() {
        val u = offer(90_001)
        UpdateManager.receive(u)
        // A new offer starts at OFFER, takes its total from size, and notifies once.
        assertEquals(u, UpdateManager.offer); assertEquals(Phase.OFFER, UpdateManager.phase); assertEquals(3L, UpdateManager.total)
        assertEquals(1, changes)
        apk(u, byteArrayOf(1, 2, 3))
        // The file exists but setUp refused the permission, so install() moves to ALLOW rather
        // than starting the installer.
        UpdateManager.install(ctx)
        assertEquals(Phase.ALLOW, UpdateManager.phase)

        changes = 0
        // An identical offer is a no-op, with no notification.
        UpdateManager.receive(u)
        assertEquals(0, changes)
        // Same version code with new notes: the offer is replaced and notified once, but the phase
        // stays ALLOW.
        UpdateManager.receive(u.copy(notes = "autres"))
        assertEquals("autres", UpdateManager.offer!!.notes); assertEquals(Phase.ALLOW, UpdateManager.phase); assertEquals(1, changes)

        // A different version code starts over at OFFER with the new size as total.
        UpdateManager.receive(offer(90_002, size = 9))
        assertEquals(Phase.OFFER, UpdateManager.phase); assertEquals(9L, UpdateManager.total)
        UpdateManager.receive(null)
        assertNull(UpdateManager.offer)
    }

    @Test
    fun installChecksTheFileBeforeThePermission() {
        val u = offer(90_011)
        UpdateManager.receive(u)
        // Deleted so that no file left by an earlier run can satisfy install().
        Updater.fileFor(ctx, u).delete()
        UpdateManager.install(ctx)
        assertEquals("no APK: offer again, not the settings", Phase.OFFER, UpdateManager.phase)

        apk(u, byteArrayOf(1, 2, 3))
        UpdateManager.install(ctx)
        assertEquals(Phase.ALLOW, UpdateManager.phase)
        // Returning without the permission leaves the phase at ALLOW.
        UpdateManager.onResume(ctx)
        assertEquals(Phase.ALLOW, UpdateManager.phase)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, onResume moves ALLOW to READY, clears the error and
        // starts the package installer.
        UpdateManager.onResume(ctx)
        assertEquals(Phase.READY, UpdateManager.phase); assertNull(UpdateManager.error)
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
        UpdateManager.onResume(ctx)                                    // only ALLOW resumes the install
        assertNull(shadowOf(ctx).nextStartedActivity)
    }

    @Test
    fun laterHidesOnlyThisOptionalVersion() {
        val opt = offer(90_021)
        // later() snoozes by version: the same optional offer is hidden, but the next code is not.
        UpdateManager.receive(opt); UpdateManager.later()
        assertTrue(UpdateManager.isSnoozed(opt))
        assertFalse(UpdateManager.isSnoozed(offer(90_022)))
        val req = offer(90_023, required = true)
        // On a required offer later() does nothing, so the earlier snooze of the optional version
        // survives.
        UpdateManager.receive(req); UpdateManager.later()
        assertFalse(UpdateManager.isSnoozed(req))
        assertTrue("later() on a required offer changed the snoozed version", UpdateManager.isSnoozed(opt))
    }

    @Test
    fun checkRejectsMissingShortOrAlteredFiles() {
        val bytes = byteArrayOf(1, 2, 3)
        val u = offer(90_031, sha = sha256(bytes))
        // setUp cleared the offer, so even a good file is refused as withdrawn: check needs a
        // current offer.
        assertEquals("Mise à jour retirée entre-temps.", Updater.check(ctx, apk(u, bytes)))
        UpdateManager.receive(u)
        val f = Updater.fileFor(ctx, u).apply { delete() }
        assertEquals("Fichier de mise à jour introuvable : réessayez.", Updater.check(ctx, f))
        // An empty file counts as missing, not as a short one.
        assertEquals("Fichier de mise à jour introuvable : réessayez.", Updater.check(ctx, apk(u, ByteArray(0))))
        // The length is checked against the offer's size before the hash, and the message gives
        // both byte counts.
        assertEquals("Fichier incomplet ou altéré (4 octets au lieu de 3) : réessayez.", Updater.check(ctx, apk(u, byteArrayOf(1, 2, 3, 4))))
        // Same length but different bytes, so only the SHA-256 check catches it.
        assertEquals("Empreinte SHA-256 incorrecte : fichier altéré, installation refusée.", Updater.check(ctx, apk(u, byteArrayOf(1, 2, 4))))
        assertNull(Updater.check(ctx, apk(u, bytes)))
        // Neither size nor hash in the manifest: any non-empty file passes.
        UpdateManager.receive(offer(90_032, size = 0))
        // The file still sits at 90 031's path and holds 5 bytes, yet it passes: check looks at
        // the current offer's size and hash, not at the file's name.
        assertNull(Updater.check(ctx, apk(u, byteArrayOf(7, 7, 7, 7, 7))))
    }

    @Test
    fun rejectedDownloadsGoBackToTheOfferWithTheReason() {
        // Binds to loopback on port 0 so the system picks a free port, with a backlog of 4.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4)
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/a.apk") {
                // Sends exactly 3 bytes with a matching length, so the size check passes and only
                // the hash can fail.
                ex.sendResponseHeaders(200, 3); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
            } else {
                // -1 means a response with no body.
                ex.sendResponseHeaders(404, -1); ex.close()
            }
        }
        server.start()
        try {
            val root = "http://127.0.0.1:${server.address.port}"
            // Hash of 9,9,9 while the server sends 1,2,3: same size, wrong hash.
            val altered = offer(90_041, sha = sha256(byteArrayOf(9, 9, 9)), url = "$root/a.apk")
            UpdateManager.receive(altered)
            UpdateManager.download(ctx)
            assertEquals(Phase.DOWNLOADING, UpdateManager.phase)
            // Clearing the offer mid-download is ignored, so the running download still has its
            // offer when it finishes.
            UpdateManager.receive(null)
            assertEquals("a running download keeps its offer", altered, UpdateManager.offer)
            awaitDownload()
            assertEquals(Phase.OFFER, UpdateManager.phase)
            assertEquals("Empreinte SHA-256 incorrecte : fichier altéré, installation refusée.", UpdateManager.error)
            // After the hash is refused, the phase goes back to OFFER with the message as error,
            // and the file is removed.
            assertFalse("a rejected APK is deleted", Updater.fileFor(ctx, altered).exists())

            UpdateManager.receive(offer(90_042, url = "$root/gone.apk"))
            UpdateManager.download(ctx)
            awaitDownload()
            assertEquals(Phase.OFFER, UpdateManager.phase)
            // An HTTP error ends the download without any file check, with the status code in the
            // message.
            assertEquals("Téléchargement refusé par le serveur (HTTP 404) : réessayez.", UpdateManager.error)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Polls for up to 15 s, every 10 ms, idling the main looper so anything posted there is
     * applied. On timeout it returns silently and leaves the failure to the assertions that
     * follow.
     */
    private fun awaitDownload() {
        val end = System.currentTimeMillis() + 15_000
        while (UpdateManager.phase == Phase.DOWNLOADING && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
