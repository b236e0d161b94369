package com.alvalia.drive.util

/** Réinitialisation du mot de passe par l'administrateur (via WhatsApp). */
object PasswordReset {

    /**
     * Numéro de l'administrateur tel qu'on l'affiche : « +237 6 00 00 00 00 » pour un numéro
     * camerounais (237 + 9 chiffres), sinon « + » suivi des chiffres.
     */
    fun display(phone: String): String {
        val d = phone.filter { it.isDigit() }
        if (d.length != 12 || !d.startsWith("237")) return "+$d"
        val local = d.substring(3)
        return "+237 " + local.take(1) + " " + local.drop(1).chunked(2).joinToString(" ")
    }
}
