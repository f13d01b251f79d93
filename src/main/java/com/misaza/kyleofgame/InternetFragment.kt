package com.misaza.kyleofgame

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Shows the privacy page when isPrivasy is true, else the page at the remote config's address that
 * FirstFragment has just checked.
 */
class InternetFragment : Fragment(R.layout.fragment_internet) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).loadUrl(
            if (requireArguments().getBoolean("isPrivasy")) "file:///android_asset/privacy.html"
            else Firebase.remoteConfig.getString(Helper().KEY_REMOUT_KONFIG)
        )
    }
}
