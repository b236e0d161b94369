package com.alvalia.drive.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Conversation WhatsApp pré-remplie avec un numéro. */
object WhatsApp {

    /** WhatsApp, puis WhatsApp Business, puis toute appli qui ouvre le lien wa.me. */
    private val PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b", null)

    /**
     * Ouvre la conversation avec [phone] (indicatif compris, chiffres seuls gardés) et le message
     * [text] déjà saisi. Faux si aucune appli ne peut l'ouvrir.
     */
    fun chat(ctx: Context, phone: String, text: String): Boolean {
        val digits = phone.filter { it.isDigit() }
        val uri = Uri.parse("https://wa.me/$digits?text=${Uri.encode(text)}")
        for (pkg in PACKAGES) {
            val i = Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)
            try {
                ctx.startActivity(i)
                return true
            } catch (_: ActivityNotFoundException) {
            }
        }
        return false
    }
}
