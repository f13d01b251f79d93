/*
 * Shows a landscape loading screen and then picks which screen comes next. When the helper reports
 * a network, a background thread probes a site and stores its HTTP status on the helper. Meanwhile
 * a progress bar animates and a coroutine counts the label up to 100% over about two seconds. A
 * handler check 2.5 s in reads that status: anything but 200 goes to the second screen, while 200
 * starts a worker thread that fetches remote config, passes the configured address to helper.check
 * on a pool, and hands the result to swich on the main thread. onDestroyView drops the pending
 * check and the counter.
 */
package com.misaza.kyleofgame

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.IOException
import java.util.concurrent.Executors

class FirstFragment : Fragment(R.layout.fragment_first) {

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Must be assigned here, before isOnline is set and before the probe thread and the
        // delayed check use it.
        helper = Helper()
        initProgresBar()
        helper.isOnline = helper.isNetworkAvailable(requireActivity())
        if (helper.isOnline) {
            Thread {
                // execute() blocks, so the probe runs on its own thread and only stores the status
                // code for the delayed check below. A failed request leaves the code at its default.
                try {
                    val response = Network.googleSiteCall.execute()
                    helper.responseCode = response.code()
                } catch (e: IOException) {
                }
            }.start()
        }

        // 100 steps of 20 ms take about 2000 ms, matching the progress animation and ending before
        // the 2500 ms check.
        fragmentScope.launch {
            var count = 0
            while (count < 100) {
                count++
                val loadText = requireView().findViewById<TextView>(R.id.loading)
                loadText.text = "$count%"
                delay(20)
            }
        }
        // After 2500 ms the status holds whatever the probe has stored by then; when offline no
        // probe runs, so the status stays at its default.
        handler.postDelayed({
            if (helper.responseCode != 200) {
                findNavController().navigate(R.id.action_firstFragment_to_secondFragment)
            } else {
                // getCheckAndSwich is marked @WorkerThread, so it gets a fresh thread; the 1
                // becomes the minimum fetch interval in seconds.
                Thread{getCheckAndSwich(1)}.start()
            }
        }, 2500)

    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun initProgresBar() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.max = 100
        progressBar.progress = 0
        // mutate() gives this bar its own drawable state, so the color filter does not spread to
        // other views using the same drawable resource.
        val progressDrawable = progressBar.progressDrawable.mutate()
        progressDrawable.setColorFilter(resources.getColor(R.color.progress_bar), PorterDuff.Mode.SRC_IN)
        progressBar.progressDrawable = progressDrawable
        // Animates progress from 0 to 100 over 2000 ms; AccelerateInterpolator(2.0f) makes the bar
        // fill slowly at first and fast at the end.
        val animation = ObjectAnimator.ofInt(progressBar, "progress",
            progressBar.progress,
            progressBar.progress + 100)
        animation.duration = 2000
        animation.interpolator = AccelerateInterpolator(2.0f)
        animation.start()
    }

    private lateinit var helper: Helper
    private lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Runs on the main thread and is not bound to the view lifecycle, so onDestroyView cancels its
     * children.
     */
    val fragmentScope = CoroutineScope(Dispatchers.Main)
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the delayed
     * navigation check.
     */
    private val handler = Handler()

    // A view that is gone, as when the activity is recreated, no longer counts or navigates.
    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes every pending callback, including the 2500 ms navigation check.
        handler.removeCallbacksAndMessages(null)
        fragmentScope.coroutineContext.cancelChildren()
    }

    @WorkerThread
    internal fun getCheckAndSwich(min: Long) {
        remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = min
        }
        remoteConfig.setConfigSettingsAsync(configSettings)

        remoteConfig.fetch(0)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Values are readable only after activate(); if the fetch or the activation
                    // fails, the second screen opens.
                    remoteConfig.activate().addOnSuccessListener {
                        val address = remoteConfig.getString(helper.KEY_REMOUT_KONFIG)
                        // One task goes to a two-thread pool; calling shutdown() right after
                        // execute lets that task finish and then frees the threads.
                        val executor = Executors.newFixedThreadPool(2)
                        // helper.check runs on the pool; its result, or "" when it throws, goes
                        // back to the main thread for swich.
                        executor.execute {
                            val page = try { helper.check(address) } catch (e: Exception) { "" }
                            // Navigation must happen on the main thread, so the result goes
                            // through the Main-dispatched scope.
                            fragmentScope.launch { swich(page) }
                        }
                        executor.shutdown()
                    }.addOnFailureListener { swich("") }
                } else swich("")
            }
    }

    /**
     * Chooses the next screen from the page text: text containing "remast", or empty text, opens
     * the second screen; other text such as "ok" opens the internet screen with isPrivasy set to
     * false.
     */
    internal fun swich(param: String) {
        when {
            param.contains("remast") -> {
                findNavController().navigate(R.id.action_firstFragment_to_secondFragment) }
            param == "" -> findNavController().navigate(R.id.action_firstFragment_to_secondFragment)
            else -> {
                val action = FirstFragmentDirections.actionFirstFragmentToInternetFragment(false)
                findNavController().navigate(action)
            }
        }
    }

}
