/*
 * Checks Helper's scoring of one five-symbol line, which adds the win to SCORE and shows the total
 * in a TextView, and its check call, which returns a page body or throws on an error status.
 */
package com.misaza.kyleofgame

import android.widget.TextView
import java.io.IOException
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelperTest {

    @Test
    fun aLinePaysOneWinForFiveFourOrThreeOfAKind() {
        // getLineScore writes the new total into this view, as the last assertion reads.
        val view = TextView(RuntimeEnvironment.getApplication())
        // The wins are at the default bet: three 2s paying 50 matches 0.5 times a bet of 100. The
        // cases cover five of a kind, four at either end, three at the left, middle and right, and
        // no run at all.
        mapOf(
            listOf(9, 9, 9, 9, 9) to 10000, listOf(1, 1, 1, 1, 0) to 200, listOf(0, 1, 1, 1, 1) to 200,
            listOf(2, 2, 2, 0, 1) to 50, listOf(0, 2, 2, 2, 1) to 50, listOf(0, 1, 2, 2, 2) to 50,
            listOf(0, 1, 0, 1, 0) to 0
        ).forEach { (line, win) ->
            val helper = Helper()
            helper.getLineScore(line[0], line[1], line[2], line[3], line[4], view)
            // The line is the failure message, so a failing case names itself.
            assertEquals("$line", 10000 + win, helper.SCORE)
        }
        // BET times the coefficient is cut toward zero: 3 x 0.5 adds 1.
        val helper = Helper().apply { BET = 3 }
        helper.getLineScore(2, 2, 2, 0, 1, view)
        assertEquals("10001", view.text.toString())
    }

    @Test
    fun checkReadsTheBodyAndRefusesAnErrorStatus() {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            server.enqueue(MockResponse().setBody("remast"))
            server.enqueue(MockResponse().setResponseCode(500))
            // The first queued response's body comes back as it is.
            assertEquals("remast", Helper().check(server.url("/").toString()))
            // The 500 status makes check throw an IOException rather than return a body.
            assertThrows(IOException::class.java) { Helper().check(server.url("/").toString()) }
        }
    }
}
