/*
 * Pins UpdateLogic's pure rules: which JSON manifests parse into an AppUpdate and with what
 * defaults, how a bad hash is dropped without rejecting the whole manifest, and the French size
 * and progress texts shown during a download. None of these calls needs Android or shared state.
 */
package com.alvalia.drive.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateLogicTest {
    /**
     * 16 hex characters repeated four times gives 64, the length of a SHA-256 hex digest.
     */
    private val sha = "0123456789abcdef".repeat(4)

    @Test
    fun parseAcceptsOnlyHttpsWithAVersion() {
        // Each of these is rejected: no object, no version_code, a version_code of zero or below,
        // a plain http URL, and no URL at all.
        assertNull(UpdateLogic.parse(null))
        assertNull(UpdateLogic.parse(JSONObject("""{"url":"https://u.example/a.apk"}""")))
        assertNull(UpdateLogic.parse(JSONObject("""{"version_code":0,"url":"https://u.example/a.apk"}""")))
        assertNull(UpdateLogic.parse(JSONObject("""{"version_code":-3,"url":"https://u.example/a.apk"}""")))
        assertNull(UpdateLogic.parse(JSONObject("""{"version_code":5,"url":"http://u.example/a.apk"}""")))
        assertNull(UpdateLogic.parse(JSONObject("""{"version_code":5}""")))

        // A blank version_name falls back to the code as text. Missing fields default to not
        // required, size 0, empty notes and no hash.
        assertEquals(
            AppUpdate(5, "5", false, 0, "", "https://u.example/a.apk", null),
            UpdateLogic.parse(JSONObject("""{"version_code":5,"url":"https://u.example/a.apk","version_name":" "}""")),
        )
        // Notes come back trimmed of their spaces and newline, and the upper-case hash comes back
        // lower-case.
        val full = UpdateLogic.parse(JSONObject().put("version_code", 7).put("url", "https://u.example/b.apk")
            .put("version_name", "1.7").put("required", true).put("size", 2048).put("notes", "  Corrections \n")
            .put("sha256", sha.uppercase()))!!
        assertEquals(AppUpdate(7, "1.7", true, 2048, "Corrections", "https://u.example/b.apk", sha), full)
    }

    @Test
    fun malformedHashIsDroppedNotTheManifest() {
        fun hash(h: String) = UpdateLogic.parse(JSONObject().put("version_code", 2).put("url", "https://u.example/a.apk").put("sha256", h))!!.sha256
        // 63 characters, 65 characters, a non-hex letter and an empty string all leave sha256
        // null, while the !! in hash() shows the manifest itself still parses.
        assertNull(hash(sha.dropLast(1)))
        assertNull(hash(sha + "0"))
        assertNull(hash(sha.dropLast(1) + "g"))
        assertNull(hash(""))
    }

    @Test
    fun sizesAndProgress() {
        // Below 1024 the size is shown in bytes. Ko values are truncated (1535 is still 1 Ko), and
        // from 1 048 576 up Mo carries one decimal with a comma: 5 347 738 / 1 048 576 ≈ 5.1.
        assertEquals("1023 o", UpdateLogic.sizeText(1023))
        assertEquals("1 Ko", UpdateLogic.sizeText(1024))
        assertEquals("1 Ko", UpdateLogic.sizeText(1535))
        assertEquals("1023 Ko", UpdateLogic.sizeText(1_048_575))
        assertEquals("1,0 Mo", UpdateLogic.sizeText(1_048_576))
        assertEquals("5,1 Mo", UpdateLogic.sizeText(5_347_738))

        // 5 × 100 / 12 = 41.67, truncated to 41. Values above the total are capped at 100,
        // negatives and a zero total give 0, and Long inputs beyond the Int range still work.
        assertEquals(41, UpdateLogic.percent(5, 12))
        assertEquals(100, UpdateLogic.percent(13, 12))
        assertEquals(0, UpdateLogic.percent(-1, 12))
        assertEquals(0, UpdateLogic.percent(5, 0))
        assertEquals(50, UpdateLogic.percent(3_000_000_000, 6_000_000_000))

        assertEquals("41 % · 5 o sur 12 o", UpdateLogic.progressText(5, 12))
        // With an unknown total (0) only the downloaded size is shown, with no percentage.
        assertEquals("2 Ko", UpdateLogic.progressText(2048, 0))
    }
}
