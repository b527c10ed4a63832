/*
 * Schedules and cancels one-shot alarms that later broadcast to NotificationReceiver with the
 * text, id and channel extras. send and cancel both build a broadcast PendingIntent with request
 * code id for the same receiver component, so cancel(id) matches the alarm made by send(id) even
 * though it carries no extras. Both need UnityPlayer.currentActivity to be set.
 */
package com.brirario.libgr

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.unity3d.player.UnityPlayer

import java.util.Calendar

@Suppress("unused")
class LocalNotification {

    /**
     * 로컬 알림 설정
     * @param id 알림 아이디
     * @param sec 알림까지 걸리는 시간 (초)
     * @param text 알림 메세지
     * @param channel 채널이름
     */
    fun send(id: Int, sec: Int, text: String, channel: String) {
        val context = UnityPlayer.currentActivity.applicationContext
        val notificationIntent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra(NotificationReceiver.keyText, text)
            putExtra(NotificationReceiver.keyId, id)
            putExtra(NotificationReceiver.keyChannel, channel)
        }
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            // Wall-clock trigger time: sec = 60 at 12:00:00 fires at 12:01:00 under RTC_WAKEUP.
            add(Calendar.SECOND, sec)
        }
        // With FLAG_UPDATE_CURRENT, calling send again with the same id reuses the PendingIntent
        // and swaps in the new extras, and set then replaces the earlier alarm.
        val alarmIntent = PendingIntent.getBroadcast(context, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                alarmIntent)
    }

    /**
     * 로컬 알림 취소
     * @param id 취소하고 싶은 로컬 알림의 아이디
     */
    fun cancel(id: Int) {
        val context = UnityPlayer.currentActivity.applicationContext
        val notificationIntent = Intent(context, NotificationReceiver::class.java)
        // Extras play no part in PendingIntent matching, so the same id and component find the
        // alarm's intent.
        val alarmIntent = PendingIntent.getBroadcast(context, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).apply {
            cancel(alarmIntent)
        }
        // Also cancels the PendingIntent itself, so getBroadcast with this id no longer returns
        // the old one.
        alarmIntent.cancel()
    }
}
