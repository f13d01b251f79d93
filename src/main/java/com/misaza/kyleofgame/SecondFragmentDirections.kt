/*
 * Builds the navigation action from this screen to the internet screen, carrying one boolean under
 * the key "isPrivasy".
 */
package com.misaza.kyleofgame

import android.os.Bundle
import androidx.navigation.NavDirections

class SecondFragmentDirections private constructor() {
    private data class ActionSecondFragmentToInternetFragment(val isPrivasy: Boolean) : NavDirections {
        override fun getActionId(): Int = R.id.action_secondFragment_to_internetFragment

        override fun getArguments(): Bundle {
                val result = Bundle()
                result.putBoolean("isPrivasy", this.isPrivasy)
                return result
            }
    }

    companion object {
        /**
         * Only this factory creates the private data class, whose equality rests on its one flag.
         */
        fun actionSecondFragmentToInternetFragment(isPrivasy: Boolean): NavDirections =
                ActionSecondFragmentToInternetFragment(isPrivasy)
    }
}
