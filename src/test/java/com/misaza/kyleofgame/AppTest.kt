/*
 * Drives MainActivity under Robolectric against a local MockWebServer, which the system property
 * site.url makes the probe's target, and a remote config read from a properties file named by
 * remote.config. setUp fixes sound lengths, pauses the choreographer and starts the server before
 * any test starts the activity. Tests start through start, startOffline or startAfterProbe200,
 * move time with idle in 16 ms frames, then read the shown destination through screen and check
 * texts, toasts and the WebView's last URL. Work done on the probe's and the remote config's
 * threads runs outside the looper clock, so those tests also sleep or poll with settle.
 */
package com.misaza.kyleofgame

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Any sound the app loads reports a length of 1000 ms and no preparation delay, so players
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // With the choreographer paused, frames and animations advance only as idle moves the
        // looper clock.
        ShadowChoreographer.setPaused(true)
        // Port 0 takes a free port on loopback, so runs do not clash.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Network reads site.url on every googleSiteCall, so each probe made after this line
        // reaches this server.
        System.setProperty("site.url", server.url("/").toString())
        // A config file named by an earlier test would let the fetch succeed; with none named the
        // fetch fails.
        System.clearProperty("remote.config")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * setup takes the activity through create, start and resume; the instance is kept for the
     * helpers below.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }

    /** Moves the clock a frame at a time, as a display's frames come. */
    private fun idle(millis: Int) = repeat((millis + 15) / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * The activity's primary navigation fragment is the host; its child manager's primary fragment
     * is the destination on screen, and the double-bang throws if there is no host.
     */
    private fun screen() =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The five reels, left to right. */
    private fun reels() = listOf(R.id.image_left2, R.id.image_left1, R.id.image_centre, R.id.image_right1, R.id.image_right2)
        .map { activity.findViewById<SlotFrame>(it) }

    private fun startOffline(): ActivityController<MainActivity> {
        // A null active network makes the app see no connection;
        // offlineSplashLoadsInLandscapeThenShowsTheGame checks that no request then reaches the
        // server.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        return start()
    }

    private fun startGame() {
        startOffline()
        // 2500 ms runs past the splash's end, which comes between 2200 and 2500 ms.
        idle(2500)
    }

    /** Starts with the probe answered 200; a page body is served at the ADDRESS that the remote config names. */
    private fun startAfterProbe200(page: MockResponse?) {
        // The probe's answer, a 200 with an empty body.
        server.enqueue(MockResponse())
        if (page != null) {
            val config = File.createTempFile("remote", ".properties").apply { deleteOnExit() }
            // The properties file maps ADDRESS to this server's /page URL, where the second queued
            // response is served.
            config.writeText("ADDRESS=${server.url("/page")}\n")
            System.setProperty("remote.config", config.path)
            server.enqueue(page)
        }
        start()
        // Waits up to 5 s for the probe, and fails if it never came.
        assertNotNull(server.takeRequest(5, SECONDS))
        Thread.sleep(500) // the probe's thread stores the status
        idle(2500)
    }

    /** Runs the main looper until the remote config's thread has handed on its result. */
    private fun settle(done: () -> Boolean) {
        // 250 rounds of a 20 ms sleep cap the wait at about 5 s; settle does not fail on a
        // timeout, so callers assert afterwards.
        repeat(250) {
            if (done()) return
            Thread.sleep(20)
            // idle runs the tasks already due on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun splashShowsTheGameAfterTheProbeAnswers404() {
        server.enqueue(MockResponse().setResponseCode(404))
        start()
        assertTrue(screen() is FirstFragment)
        // The probe asks for the site's root, as Site.home's @GET("/") gives.
        assertEquals("/", server.takeRequest(5, SECONDS)!!.path)
        idle(2500)
        assertTrue(screen() is SecondFragment)
        // A new game starts with 10000 points.
        assertEquals("10000", text(R.id.point_text))
    }

    @Test
    fun splashShowsTheGameWhenTheProbeFails() {
        var crash: Throwable? = null
        // An exception escaping the probe's thread would land here and fail the test at the
        // assertNull below.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // With the server shut, the probe's connection is refused.
        server.shutdown()
        start()
        Thread.sleep(500) // the probe's thread meets the closed port
        idle(2500)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
        assertTrue(screen() is SecondFragment)
    }

    @Test
    fun splashRecreatedBeforeItEndsShowsTheGame() {
        val controller = startOffline()
        // One second in, the splash has not yet ended.
        idle(1000)
        // The landscape that the splash asks for, on a device held upright, recreates the activity.
        activity = controller.configurationChange(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).get()
        idle(2500)
        assertTrue(screen() is SecondFragment)
    }

    @Test
    fun offlineSplashLoadsInLandscapeThenShowsTheGame() {
        startOffline()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // At 2200 ms the loading shows 100%, yet the splash is still on screen for up to 300 ms
        // more.
        idle(2200)
        assertEquals("100%", text(R.id.loading))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertTrue(screen() is FirstFragment)
        idle(300)
        assertTrue(screen() is SecondFragment)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun probe200OpensTheAddressThatTheRemoteConfigGives() {
        startAfterProbe200(MockResponse().setBody("welcome"))
        settle { screen() is InternetFragment }
        // The shadow WebView records the last URL passed to loadUrl.
        assertEquals(server.url("/page").toString(), shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun probe200ShowsTheGameForARemastEmptyOrFailedPage() {
        // A "remast" body, an empty body and a 500 status each lead to the game; each round starts
        // a new activity.
        for (page in listOf(MockResponse().setBody("remast"), MockResponse(), MockResponse().setResponseCode(500))) {
            startAfterProbe200(page)
            settle { screen() is SecondFragment }
            assertTrue(screen() is SecondFragment)
            // The probe's request was taken inside startAfterProbe200, so the next recorded one is
            // the page fetch.
            assertEquals("/page", server.takeRequest(5, SECONDS)!!.path)
        }
    }

    @Test
    fun failedFetchShowsTheGame() {
        // With no page, remote.config stays cleared and the fetch fails.
        startAfterProbe200(null)
        settle { screen() is SecondFragment }
        assertTrue(screen() is SecondFragment)
    }

    @Test
    fun betsStepAtTheirEdges() {
        startGame()
        val plus = R.id.plus_button
        val minus = R.id.minus_button
        // From a bet of 100, minus steps down by 10 while plus climbs by 100 to 500 and then jumps
        // to 1000; minus from 1000 falls back to 500; max bet stakes all 10000 points.
        listOf(
            minus to "90", plus to "100", plus to "200", plus to "300", plus to "400", plus to "500",
            plus to "1000", minus to "500", minus to "400", R.id.max_bet_button to "10000"
        ).forEach { (button, bet) ->
            click(button)
            assertEquals(bet, text(R.id.bet_text))
        }
    }

    @Test
    fun spinScoresTheSevenLinesOnceAllReelsStop() {
        startGame()
        click(R.id.spin_button)
        // The bet of 100 comes off as soon as the spin starts.
        assertEquals("9900", text(R.id.point_text))
        idle(2000)
        // At 2000 ms the reels still turn, so no win has been added yet.
        assertEquals("9900", text(R.id.point_text))
        idle(4000)
        val reels = reels()
        val rows = reels.map { listOf(it.getValueTop(), it.getValueCentre(), it.getValueBottom()) }
        // The expected score is replayed on a separate Helper starting at 9900; the TextView only
        // receives the text it writes.
        val expected = Helper().apply { SCORE = 9900 }
        // Three rows, two lines that change row at the centre, two V shapes: a row index per reel.
        for (line in listOf("00000", "11111", "22222", "22100", "00122", "01210", "21012")) {
            // Each digit picks a row: 0 top, 1 centre, 2 bottom; "22100" takes the bottom on the
            // first two reels, the centre on the middle one and the top on the last two.
            val s = line.mapIndexed { reel, row -> rows[reel][row - '0'] }
            expected.getLineScore(s[0], s[1], s[2], s[3], s[4], TextView(activity))
        }
        assertEquals(expected.SCORE.toString(), text(R.id.point_text))
        click(R.id.spin_button)
        // The next spin takes another bet of 100 from the scored total.
        assertEquals((expected.SCORE - 100).toString(), text(R.id.point_text))
    }

    @Test
    fun reelsStopOnTheValuesAskedFor() {
        startGame()
        val ends = mutableListOf<Int>()
        val reels = reels()
        reels.forEachIndexed { i, reel ->
            reel.eventEnd = object : EventEnd { override fun eventEnd(result: Int, count: Int) { ends += result } }
            // Reel i is asked to stop with 5 + i at the bottom; the listener records the result
            // each reel reports.
            reel.setRandomValue(5 + i, 3)
        }
        idle(1000)
        assertEquals(listOf(5, 6, 7, 8, 9), reels.map { it.getValueBottom() })
        // Only the first reel reports its bottom value; the others report 0 to 3.
        assertEquals(listOf(5, 0, 1, 2, 3), ends)
    }

    @Test
    fun spinWithABetBelowOneOnlyShowsTheToast() {
        startGame()
        // Ten steps of 10 take the bet from 100 to 0; the eleventh leaves it at 0.
        repeat(11) { click(R.id.minus_button) }
        assertEquals("0", text(R.id.bet_text))
        click(R.id.spin_button)
        assertEquals("You don't have enough points", ShadowToast.getTextOfLatestToast())
        assertEquals("10000", text(R.id.point_text))
        // An auto round refused for a bet of 0 leaves the spin button free once auto spin is off.
        click(R.id.plus_button)
        click(R.id.auto_spin_button)
        click(R.id.minus_button)
        ShadowToast.reset()
        idle(6000)
        assertEquals("You don't have enough points", ShadowToast.getTextOfLatestToast())
        click(R.id.spin_button)
        click(R.id.plus_button)
        click(R.id.spin_button)
        // 10000 less two bets of 10: the auto round started while the bet was 10, and this spin
        // takes the other.
        assertEquals("9980", text(R.id.point_text))
    }

    @Test
    fun autoSpinFollowsRoundsUntilTappedAgain() {
        startGame()
        click(R.id.spin_button)
        click(R.id.auto_spin_button)
        assertEquals("9900", text(R.id.point_text))
        var rounds = 1
        var last = 9900
        // 117 steps of 96 ms cover about 11.2 s; a drop in points marks a new round, since wins
        // only raise them.
        repeat(117) { // to the pause after the second round
            idle(96)
            val now = text(R.id.point_text).toInt()
            if (now < last) rounds++
            last = now
        }
        assertEquals(2, rounds)
        click(R.id.auto_spin_button)
        // After auto spin is turned off, eight seconds pass with no new bet taken.
        idle(8000)
        assertEquals(last.toString(), text(R.id.point_text))
    }

    @Test
    fun infoOpensThePrivacyPageDuringASpin() {
        startGame()
        click(R.id.auto_spin_button)
        // Five seconds in, one auto round has ended and the next has not begun.
        idle(5000) // between two auto rounds
        click(R.id.info_button)
        idle(2000)
        assertTrue(screen() is InternetFragment)
        assertEquals("file:///android_asset/privacy.html", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Back in a new game, a spin left rolling by info is dropped, and the next one starts.
        activity.onBackPressed()
        idle(100)
        click(R.id.spin_button)
        idle(1000)
        click(R.id.info_button)
        idle(5000)
        activity.onBackPressed()
        idle(100)
        click(R.id.spin_button)
        // 9900 shows a fresh game at 10000 charged only this spin.
        assertEquals("9900", text(R.id.point_text))
    }
}
