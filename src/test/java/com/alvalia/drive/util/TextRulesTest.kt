/*
 * Pins the rounding and thresholds of Format (on-screen text), Spoken (text for the voice) and
 * LoginRules (login field checks). Each assertion is an edge of a rule, such as the last value
 * before a unit or plural switch.
 */
package com.alvalia.drive.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Format (screen), Spoken (voice) and LoginRules: the rounding and thresholds in their comments. */
class TextRulesTest {
    @Test
    fun formatDistanceAndDuration() {
        // Below 1000 m the value goes down to a multiple of 10 (987 → 980) but never below 10.
        // From 1000 it switches to km with one decimal.
        assertEquals("980 m", Format.distanceM(987))
        assertEquals("10 m", Format.distanceM(4))
        assertEquals("1,0 km", Format.distanceM(1000))
        assertEquals("1,5 km", Format.distanceKm(1.5))
        // Seconds round up to whole minutes, at least 1. 3541 s is 60 min, shown as "1 h 00", and
        // 7500 s is 125 min, "2 h 05".
        assertEquals("1 min", Format.duration(0))
        assertEquals("2 min", Format.duration(61))
        assertEquals("59 min", Format.duration(3540))
        assertEquals("1 h 00", Format.duration(3541))
        assertEquals("2 h 05", Format.duration(7500))
    }

    @Test
    fun formatAmountsAndPhones() {
        // Thousands are separated by narrow no-break spaces, and a no-break space keeps the amount
        // on the same line as FCFA.
        assertEquals("1\u202F234\u202F567\u00A0FCFA", Format.fcfa(1234567))
        assertEquals("500\u00A0FCFA", Format.fcfa(500))
        assertEquals("+237699001122", Format.cleanPhone("+237 699-00 11 22"))
        // 8 digits fail, 9 pass, 15 pass and 16 fail. Separators and a leading + are ignored in
        // the count.
        assertFalse(Format.isValidPhone("99 00 11 22")); assertTrue(Format.isValidPhone("6-99-00-11-22"))
        assertTrue(Format.isValidPhone("+123456789012345")); assertFalse(Format.isValidPhone("1234567890123456"))
    }

    @Test
    fun spokenDistance() {
        // Spoken metres round to the nearest 50, at least 50: 130 → 150 and 974 → 950. 975 rounds
        // to 1000 and is read as kilometres.
        assertEquals("50 mètres", Spoken.distance(0))
        assertEquals("150 mètres", Spoken.distance(130))
        assertEquals("950 mètres", Spoken.distance(974))
        assertEquals("1 kilomètre", Spoken.distance(975))
        // Kilometres carry one decimal, rounded half up (1.25 → 1,3). A whole value drops it (1.95
        // → 2), and plural starts at 2.
        assertEquals("1,3 kilomètre", Spoken.distance(1250))
        assertEquals("2 kilomètres", Spoken.distance(1950))
        assertEquals("2,5 kilomètres", Spoken.distance(2500))
    }

    @Test
    fun spokenDuration() {
        // Minutes round up, at least 1. Past an hour the remaining minutes follow as a bare
        // number, and "heure" takes a plural from 2.
        assertEquals("1 minute", Spoken.duration(0))
        assertEquals("2 minutes", Spoken.duration(61))
        assertEquals("1 heure", Spoken.duration(3600))
        assertEquals("1 heure 1", Spoken.duration(3660))
        assertEquals("2 heures", Spoken.duration(7200))
        assertEquals("2 heures 30", Spoken.duration(9000))
    }

    @Test
    fun spokenCodeLabelAndMeters() {
        // Each character is spoken separately. Spaces are dropped, "-" and "/" become "tiret", and
        // "." becomes "point".
        assertEquals("7 5 tiret 0 0 1", Spoken.code(" 75-001 "))
        assertEquals("B point P 1 2 tiret 3", Spoken.code("B.P 12/3"))

        // Blank gives null. Text is trimmed and lower-cased when capitals dominate: 7 of 10 is
        // enough, 6 of 10 is not.
        assertNull(Spoken.label(null)); assertNull(Spoken.label("   "))
        assertEquals("Akwa", Spoken.label("  Akwa "))
        assertEquals("rue de la paix", Spoken.label("RUE DE LA PAIX"))
        assertEquals("ABC", Spoken.label("ABC"))                    // under 4 letters: kept
        assertEquals("abcdefghij", Spoken.label("ABCDEFGhij"))      // 7 of 10 capitals
        assertEquals("ABCDEFghij", Spoken.label("ABCDEFghij"))      // 6 of 10

        assertEquals(0, Spoken.meters(4.05, 9.7, 4.05, 9.7))
        // One degree of latitude is 111 194 m and half the equator 20 015 086 m, which fits a 6
        // 371 km Earth radius, rounded to whole metres.
        assertEquals(111_194, Spoken.meters(0.0, 9.0, 1.0, 9.0))
        assertEquals(20_015_086, Spoken.meters(0.0, 0.0, 0.0, 180.0))
    }

    @Test
    fun loginRulesBounds() {
        // phoneOk takes 9 to 15 ASCII digits and ignores separators and a leading +.
        assertFalse(LoginRules.phoneOk("99 00 11 22"))
        assertTrue(LoginRules.phoneOk("+6 99-00-11 22"))
        assertTrue(LoginRules.phoneOk("123456789012345")); assertFalse(LoginRules.phoneOk("1234567890123456"))
        assertFalse(LoginRules.phoneOk("٦٩٩٠٠١١٢٢٣"))              // only ASCII digits count

        // A new password must be 6 to 30 characters, all digits: a letter or a space fails.
        assertFalse(LoginRules.newPasswordOk("12345")); assertTrue(LoginRules.newPasswordOk("123456"))
        assertTrue(LoginRules.newPasswordOk("1".repeat(30))); assertFalse(LoginRules.newPasswordOk("1".repeat(31)))
        assertFalse(LoginRules.newPasswordOk("12345a")); assertFalse(LoginRules.newPasswordOk("123 456"))
    }
}
