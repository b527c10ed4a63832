// Plays Unity's part under Robolectric: starts the game's activity and calls the plug-in as Unity's C# would.
// Run it with: mvn -B -q test -Dtest=UnityExample
package com.brirario.libgr

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // setup() runs create, start and resume, so the stub UnityPlayerActivity makes this
        // activity UnityPlayer.currentActivity; the permission calls further down act on it.
        val game = Robolectric.buildActivity(OverrideActivity::class.java).setup()
        // The game was started without a link, so GetUrlScheme() gives null here.
        println("Game started, GetUrlScheme() = ${game.get().GetUrlScheme()}")

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        LocalNotification().send(1, 60, "Your energy is full", "Energy")
        LocalNotification().send(2, 3600, "Your daily reward is waiting", "Rewards")
        // Cancelling id 1 leaves only the id 2 alarm, so the loop below runs once.
        LocalNotification().cancel(1)
        for (alarm in alarms.scheduledAlarms) {
            val intent = shadowOf(alarm.operation).savedIntent
            // Adding 500 before dividing rounds to the nearest second: 3,599,700 ms left gives
            // 3600 s.
            println("After send(1), send(2) and cancel(1), alarm left: id ${intent.getIntExtra("NOTIFY_ID", 0)}" +
                    " in ${(alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000} s")
            // Sending the alarm's PendingIntent only queues the broadcast; the receiver runs once
            // the main looper is idled below, and that posts notification 2.
            alarm.operation!!.send()
        }
        shadowOf(Looper.getMainLooper()).idle()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(2)
        val tap = shadowOf(notification.contentIntent).savedIntent
        println("Alarm fired, notification 2: \"${shadowOf(notification).contentTitle}\" - " +
                "\"${shadowOf(notification).contentText}\", channel " +
                "\"${manager.getNotificationChannel(notification.channelId).name}\", link ${tap.dataString}")
        notification.contentIntent.send()
        // Robolectric only records the activity the tap would start, so the test hands that intent
        // to the running game through newIntent, pausing before and resuming after, and
        // GetUrlScheme() then gives the notification's link.
        game.pause().newIntent(shadowOf(app).nextStartedActivity).resume()
        println("Tapped, GetUrlScheme() = ${game.get().GetUrlScheme()}")

        println("checkPermission = ${PermissionManager.checkPermission(POST_NOTIFICATIONS)}")
        // Answers the same request once granted and once denied; each answer reaches the stub
        // UnityPlayer, which logs it under the tag Unity, and last() picks the newest line.
        for (answer in intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)) {
            PermissionManager.requestPermission(POST_NOTIFICATIONS)
            val request = shadowOf(game.get()).lastRequestedPermission
            game.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            println("requestPermission answered -> ${ShadowLog.getLogsForTag("Unity").last().msg}")
        }
        println("shouldShowRequestPermissionRationale = " +
                PermissionManager.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS))
        PermissionManager.openSettings()
        // openSettings starts its activity from the game's activity, so the intent is read from
        // that activity's shadow.
        val settings = shadowOf(game.get()).nextStartedActivity
        println("openSettings started ${settings.action} for ${settings.dataString}")
    }
}
