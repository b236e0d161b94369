/*
 * Builds the opt-in status from a JSON object: the flags and reason sit at the top level, and the
 * profile fields sit in a nested preview object.
 */
package com.alvalia.drive.data

import org.json.JSONObject

/**
 * Statut de l'opt-in : inscription, éligibilité (avec motif éventuel)
 * et aperçu de la fiche.
 */
data class WorkOptin(
    val listed: Boolean,
    val eligible: Boolean,
    val reason: String?,
    val name: String,
    val metier: String?,
    val commune: String?,
    val departement: String?,
    val region: String?,
    val photo: String?,
) {
    companion object {
        fun fromJson(o: JSONObject): WorkOptin {
            // A missing preview becomes an empty object, so the field reads below need no null
            // check.
            val preview = o.optJSONObject("preview") ?: JSONObject()
            // Absent flags read as false; name comes from optString and so is never null.
            return WorkOptin(
                listed = o.optBoolean("listed", false),
                eligible = o.optBoolean("eligible", false),
                reason = o.str("reason"),
                name = preview.optString("name"),
                metier = preview.str("metier"),
                commune = preview.str("commune"),
                departement = preview.str("departement"),
                region = preview.str("region"),
                photo = preview.str("photo"),
            )
        }
    }
}
