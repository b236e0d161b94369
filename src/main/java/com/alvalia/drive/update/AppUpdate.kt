package com.alvalia.drive.update

/** Mise à jour in-app décrite par le manifeste. */
data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val required: Boolean,
    val size: Long,            // octets (0 si le manifeste ne l'indique pas)
    val notes: String,
    val url: String,           // URL https absolue
    val sha256: String?,       // empreinte hexadécimale en minuscules (null si absente ou invalide)
)
