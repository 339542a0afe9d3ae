/*
 * Posts a Notification handed over inside a broadcast Intent. onReceive reads the parcelled
 * notification and its int id from the extras. On Android 8 and later it first registers a channel
 * under the notification's own channel id, named by channel_name. It then passes both to
 * NotificationManager.notify.
 */
package com.galtato.android.inafewdays

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

// Receives the alarm that MainActivity.scheduleNotification sets and posts the notification it carries.
class MyNotificationPublisher : BroadcastReceiver() {

    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION)
        // On Android 8 and later the notification shows only in an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notification!!.channelId,
                context.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // An intent without the id extra posts under 0, and a later notification with the same id
        // replaces the one shown.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
    }
}
