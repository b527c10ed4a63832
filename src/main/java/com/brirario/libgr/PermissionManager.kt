package com.brirario.libgr

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.unity3d.player.UnityPlayer

@Suppress("unused")
class PermissionManager {
    companion object {
        /**
         * 권한 체크
         * @param permission 확인하고 싶은 권한
         * @return 6.0 미만 : 항상 true, 권한이 주어져 있으면 true, 권한이 없으면 false
         */
        @JvmStatic
        fun checkPermission(permission: String): Boolean {
            // Below M, permissions are granted at install time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
            val context: Context = UnityPlayer.currentActivity.applicationContext
            val permissionCheck: Int = context.checkCallingOrSelfPermission(permission)
            return permissionCheck == PackageManager.PERMISSION_GRANTED
        }

        /**
         * 권한 요청
         * @param permission 요청하고 싶은 권한
         */
        @JvmStatic
        fun requestPermission(permission: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            // Request code 0 sends the result to OverrideActivity.onRequestPermissionsResult,
            // which reports it to the Unity object "PermissionManager". This only happens when the
            // current activity is an OverrideActivity.
            UnityPlayer.currentActivity.requestPermissions(arrayOf(permission),
                    0)
        }

        /**
         * 권한 요청 팝업을 호출 가능한지 확인
         * @param permission 권한요청을 하려고 하는 권한
         * @return 6.0 미만 : 항상 false, 상대 거절 후 팝업호출이 가능할 경우 true, 만약 "앞으로 묻지 않기"를 선택 했을 경우 false
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationale(permission: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
            // This is also false before the first request, so on its own it cannot tell "never
            // asked" apart from "don't ask again".
            return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)
        }

        /**
         * 세팅창 열기
         */
        @JvmStatic
        fun openSettings() {
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI opens this app's own details page.
            val uri = Uri.fromParts("package",
                    UnityPlayer.currentActivity.packageName,
                    null)
            settingsIntent.data = uri
            UnityPlayer.currentActivity.startActivity(settingsIntent)
        }
    }
}
