package com.misaza.kyleofgame

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * The start, hosted by Robolectric: `mvn test -Dtest=StartApp -Dclicks=plus_button,spin_button`.
 * It starts MainActivity, runs the main looper in real time, clicks the views whose ids clicks lists,
 * 5 s apart, and prints what the screen shows after each step. Plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The host tells Robolectric's media what the raw sounds are, and lets frames come with the
        // clock, as a display's do, rather than move it on.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(1000)
        show(activity, "1 s")
        run(2000)
        show(activity, "3 s")
        for (name in System.getProperty("clicks", "").split(',').filter { it.isNotBlank() }) {
            activity.findViewById<View>(activity.resources.getIdentifier(name.trim(), "id", activity.packageName)).performClick()
            run(5000)
            show(activity, name)
        }
    }

    private fun run(millis: Int) = repeat(millis / 16) {
        Thread.sleep(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun show(activity: MainActivity, step: String) {
        val screen = activity.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
        println("after $step: ${screen?.javaClass?.simpleName}")
        for ((name, id) in listOf("loading" to R.id.loading, "point_text" to R.id.point_text, "bet_text" to R.id.bet_text)) {
            activity.findViewById<TextView?>(id)?.let { println("  $name: ${it.text}") }
        }
        activity.findViewById<WebView?>(R.id.webView)?.let { println("  page: ${shadowOf(it).lastLoadedUrl}") }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        ShadowToast.reset()
    }
}
