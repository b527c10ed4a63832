/*
 * Turns the alarm broadcast from LocalNotification into a status-bar notification. The title is
 * the app label and the body is the text extra. Tapping it opens a deep link that carries the id.
 * On Android O and later it registers the channel first. The notification is posted under the id
 * extra, so an id that is reused replaces the shown notification.
 */
package com.brirario.libgr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

class NotificationReceiver : BroadcastReceiver() {
    /**
     * These keys must match the ones LocalNotification.send writes.
     */
    companion object {
        val keyText = "NOTIFY_TEXT"
        val keyId = "NOTIFY_ID"
        val keyChannel = "NOTIFY_CHANNEL"
        val urlScheme = "com.brirario.actpop://"
        /**
         * Every notification goes to this one channel id; only the name comes from the extra.
         */
        val channelId = "default"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Get Package Name and App Name
        val pm = context.packageManager
        val appInfo = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val appName = appInfo.loadLabel(pm).toString()

        // Custom message from Unity
        val message = intent.getStringExtra(keyText)
        // A missing id falls back to 0.
        val notifyId = intent.getIntExtra(keyId, 0)
        val channelName = intent.getStringExtra(keyChannel)

        // URL Scheme
        val url = "${urlScheme}local?id=$notifyId"
        val notificationIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // The data URI differs per id, so each id gets its own PendingIntent despite request code
        // 0.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Icon
        val iconId = context.resources.getIdentifier("apri_push_icon", "mipmap", context.packageName)
        // The large icon is decoded from the app's own icon resource.
        val iconBitmap = BitmapFactory.decodeResource(context.resources, appInfo.icon)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setTicker(message)
                .setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(iconId)
                .setLargeIcon(iconBitmap)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build()
        notificationManager.notify(notifyId, notification)
    }
}
