/*
 * Shows a slot reel of four stacked image views inflated from slot_image_scroll, and spins it.
 * setRandomValue slides the top, centre and bottom images up by one slot while nextImage slides in
 * from below. Each animation end shifts the tags up one slot through helper.setImage, resets the
 * offsets, and then either starts the next spin or stops. rollCount is shared across these chained
 * spins and is cleared when the final spin reports through eventEnd, so setEventEnd must be called
 * before a roll finishes.
 */
package com.misaza.kyleofgame

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

class SlotFrame : FrameLayout {
    /**
     * This is lateinit, so reading it before setEventEnd throws; it is read at the end of the
     * final spin.
     */
    internal lateinit var eventEnd: EventEnd
    internal var lastResult = 0
    /**
     * Counts the spins already chained in the current roll. It is compared with numRoll on every
     * animation end and reset to 0 when the roll stops.
     */
    internal var rollCount = 0
    val helper = Helper()

    /**
     * Reads centreImage's tag, which initTag defaults to 0. The cast throws if the tag is unset or
     * not an Int.
     */
    fun getValueTop(): Int =
        findViewById<View>(R.id.centreImage).tag as Int

    fun getValueCentre(): Int =
        findViewById<View>(R.id.bottomImage).tag as Int

    fun getValueBottom(): Int =
        findViewById<View>(R.id.nextImage).tag as Int

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }


    fun setEventEnd(eventEnd: EventEnd) {
        this.eventEnd = eventEnd
    }


    /**
     * Runs from both constructors, before any layout pass, so height is still 0 here.
     */
    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.slot_image_scroll, this)
        findViewById<View>(R.id.nextImage).translationY = height.toFloat()
    }


    /**
     * numRoll must be zero or more. rollCount only counts up from 0, so a negative value is never
     * matched and the reel keeps spinning while attached.
     */
    fun setRandomValue(image: Int, numRoll: Int) {
        // Fills unset tags with 0, 6 and 9, so the shift in the end callback and the getters have
        // values on the first spin.
        initTag()
        // Say topImage ends at 100 px and centreImage starts at 100 px. Then top and centre slide
        // up 100 px, bottom slides up 100 px into the centre slot, and nextImage starts 100 px
        // down and slides to 0.
        val transYTop = (-findViewById<View>(R.id.topImage).bottom).toFloat()
        val transYMid = (-findViewById<View>(R.id.centreImage).top).toFloat()
        val centreTop = findViewById<View>(R.id.centreImage).top.toFloat()
        startAnimation(transYTop, transYMid)
        val next = findViewById<View>(R.id.nextImage)
        next.translationY = centreTop
        next.animate()
            .translationY(0f).setDuration(helper.ANIMATION_DURATION)
            .setListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // A reel whose screen is gone stops rolling and reports nothing.
                    if (!isAttachedToWindow) return

                    // Shift each image up one slot, then reset the positions
                    if (findViewById<View>(R.id.centreImage).tag != null) {
                        lastResult = helper.setImage(
                            findViewById(R.id.topImage),
                            findViewById<View>(R.id.centreImage).tag.toString().toInt()
                        )
                    }
                    if (findViewById<View>(R.id.bottomImage).tag != null) {
                        lastResult = helper.setImage(
                            findViewById(R.id.centreImage),
                            findViewById<View>(R.id.bottomImage).tag.toString().toInt()
                        )
                    }
                    if (findViewById<View>(R.id.nextImage).tag != null) {
                        lastResult = helper.setImage(
                            findViewById(R.id.bottomImage),
                            findViewById<View>(R.id.nextImage).tag.toString().toInt()
                        )
                    }
                    findViewById<View>(R.id.centreImage).translationY = 0f
                    findViewById<View>(R.id.topImage).translationY = 0f
                    findViewById<View>(R.id.bottomImage).translationY = 0f

                    // setRandomValue only starts an animation. Its own end callback runs later and
                    // sees the rollCount++ below. With numRoll = 3, the ends at rollCount 0, 1 and 2
                    // roll again, and the fourth end finishes: numRoll + 1 spins in all.
                    if (rollCount != numRoll) {
                        // This only starts the next animation, so the random image set on
                        // nextImage just below is in place before that spin draws.
                        setRandomValue(image, numRoll)
                        rollCount++
                        lastResult = helper.setImage(findViewById(R.id.nextImage), (0..helper.SPIN_TYPE).random())
                    } else {
                        lastResult = 0
                        rollCount = 0
                        // The requested image lands on nextImage, and startAnimation then moves
                        // the other three without sliding nextImage in.
                        lastResult = helper.setImage(findViewById(R.id.nextImage), image)
                        startAnimation(transYTop, transYMid)
                        // Reports the image reduced modulo 6 together with numRoll; for example,
                        // image 8 is reported as 2.
                        eventEnd.eventEnd(image % 6, numRoll)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            }).start()
    }

    private fun initTag() {
        if (findViewById<View>(R.id.centreImage).tag == null) findViewById<View>(R.id.centreImage).tag =
            0
        if (findViewById<View>(R.id.bottomImage).tag == null) findViewById<View>(
            R.id.bottomImage
        ).tag = 6
        if (findViewById<View>(R.id.nextImage).tag == null) findViewById<View>(R.id.nextImage).tag =
            9
    }

    /**
     * Moves top and centre by the same offset and bottom by transYMid. The values are absolute
     * translations, not deltas.
     */
    private fun startAnimation(transYTop: Float, transYMid: Float) {
        findViewById<View>(R.id.topImage).animate().translationY(transYTop)
            .setDuration(helper.ANIMATION_DURATION).start()
        findViewById<View>(R.id.centreImage).animate().translationY(transYTop)
            .setDuration(helper.ANIMATION_DURATION).start()
        findViewById<View>(R.id.bottomImage).animate().translationY(transYMid)
            .setDuration(helper.ANIMATION_DURATION).start()
    }

}
