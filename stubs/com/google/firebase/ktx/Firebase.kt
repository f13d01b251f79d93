// Stand-in for Firebase's Kotlin entry point, which is not served here: remoteConfig hangs on it.
package com.google.firebase.ktx

object Firebase
