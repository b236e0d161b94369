package com.alvalia.drive.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.alvalia.drive.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The start of the app on its host here, Robolectric: the stub API server runs in this JVM and
 * Api points at it; Robolectric creates SicosApp, the launcher activity that the manifest declares
 * is started as the phone's launcher would, and what its screen shows is printed.
 * Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val base = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        println("API: $base")
        println("== ${app.javaClass.simpleName} › ${cls.simpleName} ==")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (!v.isShown) return
        when (v) {
            is Button -> println("[${v.text}]")
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
