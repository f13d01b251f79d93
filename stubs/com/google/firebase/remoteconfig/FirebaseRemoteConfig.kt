// Stand-in for Firebase Remote Config, which is not served here. The service's side is a properties
// file named by the system property remote.config and read at each fetch; with none named, the
// fetch fails as it does with no connection.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfigSettings {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig private constructor() {
    private var fetched: Properties? = null
    private var active = Properties()

    // Every fetch here goes to the service, so the interval has nothing to throttle.
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        val path = System.getProperty("remote.config")
            ?: return Tasks.forException(IOException("no remote config service"))
        return try {
            fetched = File(path).inputStream().use { Properties().apply { load(it) } }
            Tasks.forResult(null)
        } catch (e: IOException) {
            Tasks.forException(e)
        }
    }

    /** Makes the fetched values those that getString returns; true if there were any. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active.getProperty(key, "")

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}
