/*
 * Unity activity that captures the data URI of its current intent, such as a deep link from a
 * tapped notification. It also forwards permission results to Unity. onNewIntent stores the new
 * intent so the following onResume reads it, and Unity reads the URI through GetUrlScheme.
 */
package com.brirario.libgr

import android.content.Intent
import android.content.pm.PackageManager

import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity

class OverrideActivity : UnityPlayerActivity() {
    var urlStr: String? = null

    override fun onResume() {
        super.onResume()
        val intent = UnityPlayer.currentActivity.intent
        // Null when the intent has no data.
        urlStr = intent.data?.toString()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the original launch intent.
        setIntent(intent)
    }

    @Suppress("unused")
    fun GetUrlScheme(): String? {
        return urlStr
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var callbackString = "PERMISSION_DENIED"
        // 0 is the request code that PermissionManager.requestPermission uses; only the first
        // result is checked.
        if (requestCode == 0) {
            // requestCode == 0 : Permission Request
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callbackString = "PERMISSION_GRANTED"
            }
            UnityPlayer.UnitySendMessage("PermissionManager", "RequestCallbackInternal", callbackString)
        }
    }
}
