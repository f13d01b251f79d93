/*
 * Builds navigation directions for the two actions that leave FirstFragment. The private
 * constructor leaves only the companion factories: the second-screen action carries no arguments,
 * while the internet-screen action wraps one boolean.
 */
package com.misaza.kyleofgame

import android.os.Bundle

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class FirstFragmentDirections private constructor() {
  private data class ActionFirstFragmentToInternetFragment(
    val isPrivasy: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_firstFragment_to_internetFragment

    /**
     * Each call builds a new Bundle that holds the flag under the key "isPrivasy".
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putBoolean("isPrivasy", this.isPrivasy)
      return result
    }
  }

  companion object {
    fun actionFirstFragmentToSecondFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_firstFragment_to_secondFragment)

    fun actionFirstFragmentToInternetFragment(isPrivasy: Boolean): NavDirections =
        ActionFirstFragmentToInternetFragment(isPrivasy)
  }
}
