/*
 * Runs two end-to-end jobs through JobRig, the rule that launches activities, taps by label, polls
 * conditions and reads toasts and dialogs. The first checks that the base-map toggle survives into
 * a new client activity. The second walks the update dialog from offer through download, install
 * permission and install intent to "Plus tard". satellite() turns the map's asynchronous style
 * lookup into a plain return value, so it can sit inside waitFor loops.
 */
package com.alvalia.drive.jobs

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.alvalia.drive.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 24 (map layers) and 25 (in-app update) of JOBS.md, from the launcher against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MapLayersUpdateJobsTest {
    @get:Rule val rig = JobRig()

    /** Visibility of the satellite base map in the map's style ("visible", "none", or null: no satellite layer). */
    private fun satellite(a: Activity): String? {
        var v: String? = null
        // v is only set once rig.idle() lets the callback run. Returning before that would give
        // null, which reads the same as "no satellite layer".
        a.requireViewById<MapView>(R.id.map).getMapAsync { v = it.style?.getLayer("sicos-satellite-layer")?.visibility?.value }
        rig.idle()
        return v
    }

    @Test
    fun job24_satelliteOrRoadMapRemembered() {
        val a = rig.client()
        rig.tap(a, "Fond de carte")
        rig.waitFor("satellite shown") { rig.toast() == "Vue satellite" && satellite(a) == "visible" }
        rig.close(a)
        val b = rig.client()
        // b is a new activity created after a was closed, so "visible" here can only come from the
        // stored choice.
        rig.waitFor("satellite remembered") { satellite(b) == "visible" }
        rig.tap(b, "Fond de carte")
        // The second tap switches back to the road map. The layer stays in the style with
        // visibility "none" rather than being removed, so null would fail this check.
        assertEquals("Carte plan" to "none", rig.toast() to satellite(b))
    }

    @Test
    fun job25_updateOfferedDownloadedCheckedInstalledOrLater() {
        val w = rig.launch()
        val d = rig.waitDialog("Mise à jour disponible")
        assertTrue(rig.texts(d), rig.texts(d).contains("Version 1.1.0 · ") && rig.texts(d).contains("Suivi de course plus précis."))
        rig.tap(d, "Télécharger")
        // Downloaded and its SHA-256 checked; Android does not yet let the app install.
        rig.waitFor("install permission asked") { rig.texts(d).contains("Autorisez l'installation") }
        rig.tap(d, "Autoriser")
        // Without install permission, "Autoriser" opens the system settings screen for this app's
        // unknown sources instead of installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rig.app).nextStartedActivity.action)

        shadowOf(rig.app.packageManager).setCanRequestPackageInstalls(true)
        // Back in w with the permission now granted, the install resumes by itself and starts the
        // package installer intent.
        rig.comeBack(w)
        val install = shadowOf(rig.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)

        rig.tap(rig.waitDialog("Installer"), "Plus tard")
        rig.comeBack(w)
        // "Plus tard" on the install dialog also keeps the offer dialog from coming back when the
        // activity resumes.
        assertNull(rig.dialog("Mise à jour disponible"))
    }
}
