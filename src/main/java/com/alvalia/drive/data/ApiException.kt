package com.alvalia.drive.data

import org.json.JSONObject

/** Erreur API SICOS : `code` = code d'erreur, `http` = statut HTTP, `json` = body d'erreur complet. */
class ApiException(message: String, val code: String? = null, val http: Int = 0, val json: JSONObject? = null) : Exception(message)
