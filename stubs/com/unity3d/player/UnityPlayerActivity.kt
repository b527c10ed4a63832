// Stand-in for Unity's UnityPlayerActivity, which no registry serves: an activity that makes itself
// UnityPlayer.currentActivity when it is created, as Unity's player does.
// It is compiled for the tests and the example and left out of the built jar.
package com.unity3d.player

import android.app.Activity
import android.os.Bundle

open class UnityPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Unity's also builds and shows its player view here.
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
    }
}
