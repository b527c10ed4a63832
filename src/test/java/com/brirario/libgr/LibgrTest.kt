/*
 * Checks the plug-in under Robolectric: LocalNotification.send and cancel against the shadow alarm
 * manager, the notification a fired alarm posts and the link it opens, OverrideActivity's
 * GetUrlScheme, and PermissionManager's calls made against a running game activity. JUnit makes a
 * new instance for each test, so the fields below build a fresh game activity every time, and
 * Robolectric starts each test with no alarms and an empty log, so every count starts from zero.
 */
package com.brirario.libgr

import android.Manifest.permission.CAMERA
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibgrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * setup() runs create, start and resume, so the stub UnityPlayerActivity makes this activity
     * UnityPlayer.currentActivity, and the PermissionManager calls in the tests act on it.
     */
    private val game = Robolectric.buildActivity(OverrideActivity::class.java).setup()

    /**
     * The deep link that a tapped notification for this id should carry; it is also fed straight
     * to OverrideActivity to test GetUrlScheme.
     */
    private fun link(id: Int) = "com.brirario.actpop://local?id=$id"
    /**
     * Reads only the first scheduled alarm, so callers leave a single alarm or want the first one.
     */
    private fun alarmIntent() = shadowOf(alarms.scheduledAlarms[0].operation).savedIntent
    /**
     * Lines that the stub UnityPlayer.UnitySendMessage wrote to the log, oldest first.
     */
    private fun unityMessages() = ShadowLog.getLogsForTag("Unity").map { it.msg }

    @Test
    fun sendSchedulesAlarmForReceiver() {
        LocalNotification().send(7, 60, "Come back", "News")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The clock is read after send returns, so a trigger 60 s after scheduling lands between
        // 59,000 and 60,000 ms from here.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 59_000..60_000)
        // The id doubles as the PendingIntent request code, which is why a second send with id 7
        // replaces this alarm and cancel(1) leaves id 2's alarm alone.
        assertEquals(7, shadowOf(alarm.operation).requestCode)
        val intent = alarmIntent()
        assertEquals(NotificationReceiver::class.java.name, intent.component!!.className)
        assertEquals("Come back", intent.getStringExtra("NOTIFY_TEXT"))
        assertEquals(7, intent.getIntExtra("NOTIFY_ID", 0))
        assertEquals("News", intent.getStringExtra("NOTIFY_CHANNEL"))
    }

    @Test
    fun laterSendWithSameIdReplacesAlarm() {
        LocalNotification().send(7, 60, "First", "News")
        LocalNotification().send(7, 120, "Second", "News")
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis() in 119_000..120_000)
        assertEquals("Second", alarmIntent().getStringExtra("NOTIFY_TEXT"))
    }

    @Test
    fun cancelRemovesOnlyThatId() {
        LocalNotification().send(1, 60, "One", "News")
        LocalNotification().send(2, 60, "Two", "News")
        LocalNotification().cancel(1)
        assertEquals(2, alarmIntent().getIntExtra("NOTIFY_ID", 0))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun firedAlarmPostsNotificationThatOpensGame() {
        LocalNotification().send(7, 60, "Come back", "News")
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(7)
        // The title is not one of send's arguments, while the text is.
        assertEquals("libgr", shadowOf(notification).contentTitle)
        assertEquals("Come back", shadowOf(notification).contentText)
        // The channel id stays default whatever send was given; the channel argument News becomes
        // that channel's name.
        assertEquals("default", notification.channelId)
        assertEquals("News", manager.getNotificationChannel("default").name)
        val icon = app.resources.getIdentifier("apri_push_icon", "mipmap", app.packageName)
        // getIdentifier gives 0 for a missing resource, so without this check the next assertion
        // would also pass with both sides 0.
        assertNotEquals(0, icon)
        assertEquals(icon, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(link(7), tap.dataString)
        // Resolving the tap intent through the package manager shows that the link is routed to
        // OverrideActivity.
        assertEquals(OverrideActivity::class.java.name,
                app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
    }

    @Test
    fun getUrlSchemeReturnsNewestLink() {
        // The shared game was built without an intent, so there is no link yet.
        assertNull(game.get().GetUrlScheme())
        val opened = Robolectric.buildActivity(OverrideActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(link(1)))).setup()
        assertEquals(link(1), opened.get().GetUrlScheme())
        // A newer intent replaces the first link rather than being ignored.
        opened.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link(2)))).resume()
        assertEquals(link(2), opened.get().GetUrlScheme())
    }

    @Test
    fun checkPermissionTellsGrantedFromNot() {
        // Robolectric grants nothing until grantPermissions is called.
        assertFalse(PermissionManager.checkPermission(CAMERA))
        shadowOf(app).grantPermissions(CAMERA)
        assertTrue(PermissionManager.checkPermission(CAMERA))
    }

    @Test
    fun requestPermissionSendsAnswerToUnity() {
        PermissionManager.requestPermission(CAMERA)
        val request = shadowOf(game.get()).lastRequestedPermission
        assertEquals(CAMERA, request.requestedPermissions.single())
        // Only this result callback forwards the answer; requestPermission alone sends nothing to
        // Unity, as the single logged line shows.
        game.get().onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf("UnitySendMessage(PermissionManager, RequestCallbackInternal, PERMISSION_GRANTED)"),
                unityMessages())
    }

    @Test
    fun permissionResultsOtherThanGrantedAreDeniedOrIgnored() {
        game.get().onRequestPermissionsResult(0, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        game.get().onRequestPermissionsResult(0, arrayOf(CAMERA), intArrayOf())
        // Three calls give two lines: a denial and an empty result both report PERMISSION_DENIED,
        // while request code 1 gets no answer at all.
        game.get().onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertEquals(List(2) { "UnitySendMessage(PermissionManager, RequestCallbackInternal, PERMISSION_DENIED)" },
                unityMessages())
    }

    @Test
    fun shouldShowRationaleFollowsSystem() {
        // False until the shadow package manager is told otherwise.
        assertFalse(PermissionManager.shouldShowRequestPermissionRationale(CAMERA))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        assertTrue(PermissionManager.shouldShowRequestPermissionRationale(CAMERA))
    }

    @Test
    fun openSettingsStartsAppDetails() {
        PermissionManager.openSettings()
        val started = shadowOf(game.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The data is package: followed by the test application's package name.
        assertEquals("package:com.brirario.libgr", started.dataString)
    }
}
