// Stand-in for Unity's UnityPlayer, which no registry serves: only the members this plug-in calls.
// It is compiled for the tests and the example and left out of the built jar.
package com.unity3d.player

import android.app.Activity
import android.util.Log

class UnityPlayer {
    /**
     * Reading currentActivity before any activity sets it throws here; Unity's gives null.
     */
    companion object {
        /** The game's activity, set by UnityPlayerActivity when it is created. */
        @JvmStatic
        lateinit var currentActivity: Activity

        /** Unity would call method on gameObject with message; here the call goes to the Android log. */
        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            Log.i("Unity", "UnitySendMessage($gameObject, $method, $message)")
        }
    }
}
