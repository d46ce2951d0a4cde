/*
 * Schedules local notifications with AlarmManager and posts them when the alarm broadcast comes
 * back to this same receiver class. Each schedule takes a fresh request code, stores it in
 * NotificationPrefs under its notification type, and uses it as the PendingIntent request code.
 * onReceive then reuses that code as the notification ID. Cancelling rebuilds a PendingIntent with
 * the same code and component, which matches the scheduled one because PendingIntent matching
 * ignores extras. MainActivity creates one instance to schedule, while the system creates others
 * to receive, so request codes are kept in the store rather than only in fields.
 */
package com.galnetra.shinycolors

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar

class PushNotificationManager : BroadcastReceiver() {

    /**
     * Starts at 0, so the first code is 1. Code 0 never occurs and means "none" in
     * cancelNotification. A new instance goes on after the highest code still stored, so alarms of
     * an earlier run keep their own codes.
     */
    private var requestCounter = 0

    /**
     * Example: a counter of 0 with stored codes {3, 7} becomes 7, so 8 is returned; with an empty
     * store, 0 gives 1.
     */
    private fun nextRequestCode(store: NotificationPrefs): Int {
        requestCounter = maxOf(requestCounter, store.getAllRequestCodes().maxOrNull() ?: 0)
        return ++requestCounter
    }

    /**
     * Cancels every stored alarm, both the PendingIntent and its AlarmManager entry, and then
     * empties the stored codes.
     */
    fun cancelAllNotifications(activity: MainActivity) {
        val requestCodeList = activity.pushNotificationStore.getAllRequestCodes()
        for (requestCode in requestCodeList) {
            val pendingIntent = PendingIntent.getBroadcast(
                activity,
                requestCode,
                Intent(activity, PushNotificationManager::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pendingIntent.cancel()
            alarmManager.cancel(pendingIntent)
        }
        activity.pushNotificationStore.clearRequestCodes()
    }

    /**
     * param.date is an offset in milliseconds from now; RTC_WAKEUP with setAndAllowWhileIdle fires
     * even while the device idles, though the system may delay it.
     */
    fun scheduleNotification(param: NativeBridge.PushRegistration, activity: MainActivity) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis() + param.date
        val requestCode = nextRequestCode(activity.pushNotificationStore)
        val intent = Intent(activity, PushNotificationManager::class.java)
        intent.putExtra("requestCode", requestCode)
        intent.putExtra("comment", param.comment)
        intent.putExtra("imageId", param.imageId)

        // FLAG_UPDATE_CURRENT copies this intent's extras onto any existing PendingIntent with the
        // same code, and FLAG_IMMUTABLE fixes them after that.
        val pendingIntent = PendingIntent.getBroadcast(
            activity, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )
        // Stored last and keyed by type, so cancelNotification can find this alarm by its type
        // alone.
        activity.pushNotificationStore.putRequestCode(param.notificationType, requestCode)
    }

    fun cancelNotification(
        param: NativeBridge.PushUnregistration,
        activity: MainActivity
    ) {
        val requestCode = activity.pushNotificationStore.getRequestCode(param.notificationType)
        if (requestCode == 0) return

        val pendingIntent = PendingIntent.getBroadcast(
            activity, requestCode,
            Intent(activity, PushNotificationManager::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
        activity.pushNotificationStore.removeRequestCode(param.notificationType)
    }

    /**
     * Runs when an alarm fires; the extras come from scheduleNotification, and a missing
     * requestCode reads as 0.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val requestCode = intent.getIntExtra("requestCode", 0)
        val comment = intent.getStringExtra("comment")
        val imageId = intent.getStringExtra("imageId")
        // Tapping the notification opens MainActivity in a new task and clears any existing one.
        val activityIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists keeps the user's settings for it, so this step
        // can run on every alarm.
        val channel = NotificationChannel(
            "shinyColors",
            "ShinyColors",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        channel.enableVibration(true)
        notificationManager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(context, "shinyColors")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(comment)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setStyle(NotificationCompat.BigTextStyle().bigText(comment))
            .setColor(0xD81B60)

        // The large icon is the drawable named "push_icon_" followed by imageId.
        if (imageId != null) {
            val resourceId =
                context.resources.getIdentifier("push_icon_$imageId", "drawable", context.packageName)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, resourceId))
        }

        val notification: Notification = builder.build()
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Using requestCode as the ID gives each alarm its own notification.
        notificationManagerCompat.notify(requestCode, notification)
    }
}
