package com.alvalia.drive.util

import java.util.Locale

/**
 * Mise en forme de textes destinés à être lus (français) : codes épelés,
 * distances, durées, étiquettes.
 */
object Spoken {

    /** Code postal / numéro de voie / route : chiffres épelés, ponctuation parlée. */
    fun code(raw: String): String {
        val s = raw.trim()
        // Example: "75-001" becomes "7 5 tiret 0 0 1".
        return s.map { c ->
            when {
                c.isDigit() -> "$c "
                c == '.' || c == ',' -> "point "
                c == '-' || c == '/' -> "tiret "
                // Spaces are dropped because every emitted token already carries its own trailing
                // space.
                c.isWhitespace() -> ""
                else -> "$c "
            }
        }.joinToString("").trim()
    }

    /**
     * Distance en clair à partir de MÈTRES bruts : arrondi au 50 m (<975 m) ou
     * au 0,1 km (≥975 m), avec un minimum de 50 m pour ne jamais dire « 0 m ».
     */
    fun distance(meters: Int): String = if (meters < 975) {
        // Rounds to the nearest 50. Examples: 0 gives 50, 130 gives 150, 974 gives 950.
        val q = maxOf(50, (meters + 25) / 50 * 50)
        "$q mètres"
    } else {
        // Rounds to tenths. 975 to 1049 become 1.0, hence the 975 threshold. Example: 1250 gives
        // 1.3, read as "1,3 kilomètre".
        val km = Math.round(meters / 100.0) / 10.0
        // Whole values drop ".0" (2049 gives "2 kilomètres"). `Locale.FRANCE` puts a comma in
        // decimals.
        val n = if (km % 1.0 == 0.0) km.toInt().toString() else String.format(Locale.FRANCE, "%.1f", km)
        if (km < 2.0) "$n kilomètre" else "$n kilomètres"
    }

    /**
     * Durée en clair, arrondie à la minute supérieure (minimum 1). <60 min : des
     * minutes ; sinon « N heure(s) M » sans les minutes nulles.
     */
    fun duration(seconds: Int): String {
        // Rounds up. Examples: 0 gives 1 minute, 61 s gives 2 minutes, 3660 s gives "1 heure 1",
        // 7200 s gives "2 heures".
        val min = maxOf(1, (seconds + 59) / 60)
        if (min < 60) return if (min == 1) "1 minute" else "$min minutes"
        val h = min / 60
        val m = min % 60
        val hPart = if (h == 1) "1 heure" else "$h heures"
        return if (m > 0) "$hPart $m" else hPart
    }

    /**
     * Étiquette nettoyée : null si vide ; un texte majoritairement en capitales
     * (≥70 % des lettres, au moins 4 lettres) passe en minuscules.
     */
    fun label(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        var out = s
        // Texte ALL CAPS → casse lisible.
        val letters = s.filter { it.isLetter() }
        val upper = letters.count { it.isUpperCase() }
        // Integer check for at least 70 % capitals: 7 capitals out of 10 letters qualifies, 6 does
        // not.
        if (letters.length >= 4 && upper * 10 >= letters.length * 7) {
            out = s.lowercase(Locale.FRANCE)
        }
        return out
    }

    /** Distance Haversine entre deux coordonnées, en mètres (tronquée). */
    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int =
        // `toInt()` truncates.
        Heading.distanceM(lat1, lng1, lat2, lng2).toInt()

}
