package com.alvalia.drive.ui

import androidx.appcompat.app.AlertDialog
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.WorkOptin
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Envoie le choix au serveur puis re-rend le dialogue avec la réponse ;
 * en cas d'erreur, re-rend l'état précédent, ou ferme le dialogue si la
 * session a expiré.
 */
internal suspend fun DriverActivity.submitWorkOptin(
    token: String,
    checked: Boolean,
    dialog: androidx.appcompat.app.AlertDialog,
    current: Ref.ObjectRef<WorkOptin>,
    render: (WorkOptin) -> Unit,
) {
    try {
        val r = Api.workOptin(token, checked)
        render(r)
        toast(
            getString(
                if (r.listed) R.string.work_saved_on else R.string.work_saved_off,
            ),
        )
    } catch (e: ApiException) {
        // "AUTH" closes the dialog before handling the expired session. Any other code keeps it
        // open.
        when (e.code) {
            "AUTH" -> {
                dialog.dismiss()
                handleSessionExpired()
            }
            else -> {
                toast(e.message ?: getString(R.string.error_generic))
                // Re-rendering current.element undoes the toggle the user just made.
                render(current.element)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        toast(getString(R.string.error_generic))
        render(current.element)
    }
}
