package com.alvalia.drive.data

import org.json.JSONObject

// Champ texte : null si absent, null JSON ou vide.
internal fun JSONObject.str(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

// Numérique : null si absent, null JSON ou NaN.
internal fun JSONObject.dbl(name: String): Double? =
    if (isNull(name)) null else optDouble(name).takeIf { !it.isNaN() }

// Entier : null si absent ou null JSON, plutôt que 0.
internal fun JSONObject.intOrNull(name: String): Int? =
    if (isNull(name)) null else optInt(name)
