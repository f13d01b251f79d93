/*
 * Keeps the slot game's symbol ids, payout tables, score and bet, and shows each symbol id's
 * drawable on an ImageView, tagging the view with that id. getLineScore checks five slot values
 * against every symbol id from 0 to SPIN_TYPE and adds BET times the matching coefficient to SCORE
 * through addWin, then shows the new score in a TextView. SCORE and BET are mutable state that the
 * scoring path reads and writes. Separately, it fetches a URL body synchronously with OkHttp and
 * reports whether the active network is connected.
 */
package com.misaza.kyleofgame

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.TextView
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class Helper {

    var isOnline = false

    /**
     * Symbol keys map to ids 0 to 9; the ids index the payout lists and pick drawables in
     * setImage.
     */
    val map = mapOf(
        "10" to 0,
        "j" to 1,
        "q" to 2,
        "k" to 3,
        "a" to 4,
        "girl" to 5,
        "cat" to 6,
        "dog" to 7,
        "bull" to 8,
        "book" to 9
    )

    /**
     * Index i is the coefficient for symbol id i; five "book" (id 9) with BET 100 adds 100 * 100 =
     * 10000.
     */
    val x5win: List<Int> = listOf(10, 12, 14, 16, 18, 20, 30, 40, 60, 100)
    val x4win: List<Int> = listOf(1, 2, 3, 4, 5, 6, 9, 10, 15, 20)
    /**
     * Fractional coefficients are truncated in addWin, so with BET 100 a 0.3 win adds 30.
     */
    val x3win: List<Double> = listOf(0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 5.0, 10.0)

    val KEY_REMOUT_KONFIG: String = "ADDRESS"
    var responseCode: Int = 1
    val ANIMATION_DURATION: Long = 50
    /**
     * Highest symbol id, so the scoring loop covers all ten ids and stays inside the payout lists.
     */
    val SPIN_TYPE: Int = 9
    var SCORE = 10000
    var BET = 100

    fun setImage(currentImage: ImageView?, value: Int): Int {

        // A value outside 0 to 9 matches no arm, so the image is left unchanged but the tag is
        // still set.
        when (value) {
            map["10"]-> currentImage!!.setImageResource(R.drawable.ten)
            map["j"]-> currentImage!!.setImageResource(R.drawable.j)
            map["q"]-> currentImage!!.setImageResource(R.drawable.q)
            map["k"]-> currentImage!!.setImageResource(R.drawable.k)
            map["a"]-> currentImage!!.setImageResource(R.drawable.a)
            map["girl"]-> currentImage!!.setImageResource(R.drawable.girl)
            map["cat"]-> currentImage!!.setImageResource(R.drawable.cat)
            map["dog"]-> currentImage!!.setImageResource(R.drawable.dog)
            map["bull"]-> currentImage!!.setImageResource(R.drawable.bull)
            map["book"]-> currentImage!!.setImageResource(R.drawable.book)
        }
        currentImage!!.tag = value
        return value
    }


    @Throws(IOException::class)
    fun check(url: String): String {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        // execute blocks the calling thread; use closes the response even when the status check
        // throws for a non-2xx code.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return response.body!!.string()
        }
    }

    // Adds the win for five, four or three matching adjacent slots of each symbol.
    fun getLineScore(
        left2Slot: Int,
        left1Slot: Int,
        centreSlot: Int,
        right1Slot: Int,
        right2Slot: Int,
        view: TextView
    ) {
        for (i in 0..SPIN_TYPE) {
            // The else-if chain pays only the highest tier per symbol: with left1, centre and
            // right1 all 2 and both outer slots different, only x3win[2] = 0.5 applies, adding 50
            // at BET 100.
            if (left1Slot == i && centreSlot == i && right1Slot == i  && left2Slot == i && right2Slot == i) run {
                addWin(x5win[i].toDouble(), view); }

            else if (left2Slot == i && left1Slot == i
                && centreSlot == i && right1Slot == i
                || left1Slot == i && centreSlot == i
                && right1Slot == i && right2Slot == i) run {
                addWin(x4win[i].toDouble(), view); }

            else if (left2Slot == i && left1Slot == i && centreSlot == i
                || left1Slot == i
                && centreSlot == i
                && right1Slot == i
                || centreSlot == i
                && right1Slot == i && right2Slot == i) run {
                addWin(x3win[i], view); }
        }
    }

    private fun addWin(coefficient: Double, view: TextView) {
        SCORE += (BET * coefficient).toInt()
        view.text = SCORE.toString()
    }

    fun isNetworkAvailable(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network at all.
        return activeNetworkInfo?.isConnected ?: false
    }

}
