package com.alvalia.drive.util

import java.util.Locale

/** Mise en forme des distances, durées, montants et numéros de téléphone. */
object Format {
    /** Distance : arrondie à 10 m (au moins 10 m) sous 1 km, sinon en km à une décimale. */
    fun distanceM(meters: Int): String {
        // 987 → "980 m", 4 → "10 m", 1500 → "1,5 km" (French decimal comma).
        if (meters < 1000) return "${maxOf(10, meters / 10 * 10)} m"
        return "%.1f km".format(Locale.FRANCE, meters / 1000.0)
    }

    fun distanceKm(km: Double): String = distanceM((1000 * km).toInt())

    /** Durée arrondie à la minute supérieure (au moins 1 min), en heures au-delà de 59 min. */
    fun duration(seconds: Int): String {
        // Rounds up: 61 s → 2 min, 0 s → 1 min, 3600 s → "1 h 00".
        val min = maxOf(1, (seconds + 59) / 60)
        return if (min < 60) "$min min"
        else "%d h %02d".format(Locale.FRANCE, min / 60, min % 60)
    }

    // Séparateur de milliers en espace fine insécable (U+202F), et espace insécable avant l'unité,
    // pour que le montant et « FCFA » ne soient jamais coupés.
    fun fcfa(amount: Int): String =
        "%,d".format(java.util.Locale.FRANCE, amount).replace('\u00A0', '\u202F').replace(' ', '\u202F') + "\u00A0FCFA"

    /** Téléphone sans espaces ni tirets, en gardant le « + » de l'indicatif international. */
    fun cleanPhone(raw: String): String =
        raw.filter { it.isDigit() || it == '+' }

    /** Numéro de 9 à 15 chiffres. */
    fun isValidPhone(raw: String): Boolean {
        val digits = raw.filter { it.isDigit() }.length
        return digits in 9..15
    }
}
