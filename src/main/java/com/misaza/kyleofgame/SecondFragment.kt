/*
 * Runs a five-reel slot game screen. The buttons change the bet held in Helper, and a spin takes
 * the bet from the score and then starts each SlotFrame reel. Each reel reports back through
 * eventEnd, and when all five have reported, getScore reads the three visible rows of every reel
 * and passes seven paths to Helper.getLineScore. Auto spin chains rounds with a 1500 ms delay
 * through handler, while IS_SPIN keeps a new round from starting over one under way. onDestroyView
 * cancels the pending round and releases both players.
 */
package com.misaza.kyleofgame

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

class SecondFragment : Fragment(),EventEnd {

    /**
     * When true, each finished round schedules the next one, and a tap on spin or auto spin turns
     * it off.
     */
    private var IS_AUTOSPIN :Boolean=false
    /**
     * True from a round's start until its results are scored, so taps don't start a second round
     * over it.
     */
    private var IS_SPIN :Boolean=false
    /**
     * Counts reel reports in the current round; it rises from 0 to 4, and the fifth report ends
     * the round.
     */
    private var reportedReels=0
    private lateinit var helper:Helper
    /**
     * Replaced by a new player before every round, and the old one is released first.
     */
    private lateinit var spinSound:MediaPlayer
    private lateinit var buttonSound:MediaPlayer
    /**
     * Delays the next auto round; its pending posts are cleared in onDestroyView.
     */
    private val handler=Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // A new Helper is made for each view, so score and bet start from Helper's initial values
        // every time the view is made.
        helper= Helper()
        buttonSound = MediaPlayer.create(requireContext(), R.raw.button_sound)


        requireView().findViewById<TextView>(R.id.point_text).text = helper.SCORE.toString()

        // All five reels report to this fragment's eventEnd, which counts the reports to know when
        // a round is over.
        requireView().findViewById<SlotFrame>(R.id.image_left2).eventEnd = this
        requireView().findViewById<SlotFrame>(R.id.image_left1).eventEnd = this
        requireView().findViewById<SlotFrame>(R.id.image_centre).eventEnd = this
        requireView().findViewById<SlotFrame>(R.id.image_right1).eventEnd = this
        requireView().findViewById<SlotFrame>(R.id.image_right2).eventEnd = this

        requireView().findViewById<ImageView>(R.id.plus_button).setOnClickListener {
            // Steps grow with the bet: 90 goes to 100, 100 goes to 200 and 500 goes to 1000; no
            // upper bound is applied here.
            helper.BET += when{
                helper.BET < 100 -> 10
                helper.BET < 500 -> 100
                else -> 500
            }
            playSound(buttonSound)
            requireView().findViewById<TextView>(R.id.bet_text).text = helper.BET.toString()
        }

        requireView().findViewById<ImageView>(R.id.minus_button).setOnClickListener {
            // Mirrors the plus steps: 1000 goes to 500, 600 to 500, 200 to 100 and 100 to 90; at 0
            // the bet stays 0.
            helper.BET -= when{
                helper.BET >= 1000 -> 500
                helper.BET <= 100 && helper.BET > 0 -> 10
                helper.BET > 0 -> 100
                else -> 0
            }
            playSound(buttonSound)
            requireView().findViewById<TextView>(R.id.bet_text).text = helper.BET.toString()
        }

        requireView().findViewById<ImageView>(R.id.max_bet_button).setOnClickListener{
            // Stakes the whole score; no sound is played for this button.
            helper.BET=helper.SCORE
            requireView().findViewById<TextView>(R.id.bet_text).text = helper.BET.toString()
        }

        requireView().findViewById<ImageView>(R.id.auto_spin_button).setOnClickListener {
            if (!IS_AUTOSPIN) {
                // The old player is released before it is replaced, so a tap leaves no unused
                // player behind.
                if (::spinSound.isInitialized) spinSound.release()
                spinSound= MediaPlayer.create(requireContext(), R.raw.spin_souund)
                playSound(buttonSound)
                IS_AUTOSPIN = true
                // A spin under way goes on, and auto rounds follow it.
                if (!IS_SPIN) startSpin()
            }else{
                IS_AUTOSPIN=false
            }
        }

        requireView().findViewById<TextView>(R.id.info_button).setOnClickListener{
            playSound(buttonSound)
            val action = SecondFragmentDirections.actionSecondFragmentToInternetFragment(true)
            findNavController().navigate(action)
        }

        requireView().findViewById<ImageView>(R.id.spin_button).setOnClickListener {
            // While auto spin runs, this button only stops it, and the round under way still
            // finishes.
            if (!IS_AUTOSPIN) {
                if (::spinSound.isInitialized) spinSound.release()
                spinSound = MediaPlayer.create(requireContext(), R.raw.spin_souund)
                playSound(buttonSound)
                // A tap during a spin replaces the player but starts no round.
                if (!IS_SPIN){
                    IS_AUTOSPIN = false
                    startSpin()
                }
            } else {
                IS_AUTOSPIN = false
            }
        }
    }

    private fun startSpin() {

        // A bet of 0, or a bet above the score such as 100 against 50, shows a toast and starts
        // nothing. IS_SPIN stays false, so an auto chain ends here while IS_AUTOSPIN stays true
        // until the next tap on either button.
        if (1 > helper.BET || helper.SCORE < helper.BET ) {
            Toast.makeText(
                requireContext(),
                "You don't have enough points",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            IS_SPIN = true
            playSound(spinSound)
            Thread {
                playSound(spinSound)
            }.start()

            // Each reel gets a random value from 0 to SPIN_TYPE inclusive, and a second argument
            // that grows from left2 to right2.
            requireView().findViewById<SlotFrame>(R.id.image_left2).setRandomValue((0..helper.SPIN_TYPE).random(),  30 )
            requireView().findViewById<SlotFrame>(R.id.image_left1).setRandomValue((0..helper.SPIN_TYPE).random(),  40 )
            requireView().findViewById<SlotFrame>(R.id.image_centre).setRandomValue((0..helper.SPIN_TYPE).random(), 45)
            requireView().findViewById<SlotFrame>(R.id.image_right1).setRandomValue((0..helper.SPIN_TYPE).random(),  50)
            requireView().findViewById<SlotFrame>(R.id.image_right2).setRandomValue((0..helper.SPIN_TYPE).random(),  55)
            // The bet is taken when the round starts, before any result is known; any winnings are
            // left to getScore.
            helper.SCORE -= helper.BET
            requireView().findViewById<TextView>(R.id.point_text).text = helper.SCORE.toString()
        }
    }

    override fun eventEnd(result: Int,count:Int) {
        // The first four reports are only counted; the fifth, with reportedReels at 4, settles the
        // round. The result and count arguments are not used.
        if(reportedReels<4) {
            reportedReels++}
        else{
            if(IS_AUTOSPIN) {
                // Reset before scoring so the next round counts from zero.
                reportedReels = 0
                getScore()
                if (spinSound.isPlaying) {
                    spinSound.stop()
                }
                // The stopped player is released and a new one made for the next round. IS_SPIN
                // stays true until the next round is due; then it starts only if auto spin is still
                // on and the score covers the bet.
                handler.postDelayed({
                    IS_SPIN=false
                    if (IS_AUTOSPIN) {
                        spinSound.release()
                        spinSound= MediaPlayer.create(requireContext(), R.raw.spin_souund)
                        startSpin()
                    }
                },1500)

            }else{
                if (spinSound.isPlaying) {
                    spinSound.stop()
                }
                reportedReels = 0
                getScore()
                // In manual play the round ends here at once, and the next spin waits for a tap.
                IS_SPIN=false
            }

        }

    }

    private fun getScore() {
        // Each reel exposes three visible symbols, so fifteen reads give a grid of 3 rows by 5
        // reels.
        val valueTop1 = requireView().findViewById<SlotFrame>(R.id.image_left1).getValueTop()
        val valueCentre1 = requireView().findViewById<SlotFrame>(R.id.image_left1).getValueCentre()
        val valueBottom1 = requireView().findViewById<SlotFrame>(R.id.image_left1).getValueBottom()

        val valueTop2 = requireView().findViewById<SlotFrame>(R.id.image_left2).getValueTop()
        val valueCentre2 = requireView().findViewById<SlotFrame>(R.id.image_left2).getValueCentre()
        val valueBottom2 = requireView().findViewById<SlotFrame>(R.id.image_left2).getValueBottom()

        val valueTop3 = requireView().findViewById<SlotFrame>(R.id.image_centre).getValueTop()
        val valueCentre3 = requireView().findViewById<SlotFrame>(R.id.image_centre).getValueCentre()
        val valueBottom3 = requireView().findViewById<SlotFrame>(R.id.image_centre).getValueBottom()

        val valueTop4 = requireView().findViewById<SlotFrame>(R.id.image_right1).getValueTop()
        val valueCentre4 = requireView().findViewById<SlotFrame>(R.id.image_right1).getValueCentre()
        val valueBottom4 = requireView().findViewById<SlotFrame>(R.id.image_right1).getValueBottom()

        val valueTop5 = requireView().findViewById<SlotFrame>(R.id.image_right2).getValueTop()
        val valueCentre5 = requireView().findViewById<SlotFrame>(R.id.image_right2).getValueCentre()
        val valueBottom5 = requireView().findViewById<SlotFrame>(R.id.image_right2).getValueBottom()

        // Seven paths follow, each in the reel order left2, left1, centre, right1, right2. They
        // are the top, centre and bottom rows; two paths that climb or fall through the centre
        // reel's middle symbol; and two V shapes that reach the centre reel's bottom or top
        // symbol. Each call also gets the score TextView.
        helper.getLineScore(
            valueTop2,
            valueTop1,
            valueTop3,
            valueTop4,
            valueTop5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueCentre2,
            valueCentre1,
            valueCentre3,
            valueCentre4,
            valueCentre5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueBottom2,
            valueBottom1,
            valueBottom3,
            valueBottom4,
            valueBottom5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueBottom2,
            valueBottom1,
            valueCentre3,
            valueTop4,
            valueTop5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueTop2,
            valueTop1,
            valueCentre3,
            valueBottom4,
            valueBottom5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueTop2,
            valueCentre1,
            valueBottom3,
            valueCentre4,
            valueTop5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
        helper.getLineScore(
            valueBottom2,
            valueCentre1,
            valueTop3,
            valueCentre4,
            valueBottom5,
            requireView().findViewById<TextView>(R.id.point_text)
        )
    }

    // A new view starts a new game: the spin under way is dropped and the players are released.
    override fun onDestroyView() {
        super.onDestroyView()
        // Clears a pending auto round so it can't reach requireView after the view is gone.
        handler.removeCallbacksAndMessages(null)
        IS_AUTOSPIN=false
        IS_SPIN=false
        reportedReels=0
        if (::spinSound.isInitialized) spinSound.release()
        // buttonSound is always created in onViewCreated, so it needs no isInitialized check.
        buttonSound.release()
    }

    /**
     * Starts the given player without rewinding it or checking its state; a stopped spinSound is
     * replaced before it is used again.
     */
    private fun playSound(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }

}
