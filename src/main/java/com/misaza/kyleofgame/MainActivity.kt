package com.misaza.kyleofgame

import androidx.fragment.app.FragmentActivity

/** Hosts the navigation graph: the splash (FirstFragment), the game (SecondFragment) and InternetFragment. */
class MainActivity : FragmentActivity(R.layout.activity_main)
