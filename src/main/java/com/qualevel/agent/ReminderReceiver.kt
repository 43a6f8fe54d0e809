/*
 * Turns a broadcast into a high-importance notification that shows the text from EXTRA_TEXT. Blank
 * text ends the work early, before the channel is registered. Because the notification id is the
 * hash of the text, the same reminder text replaces its earlier notification, while different
 * texts stack.
 */
package com.qualevel.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Podsjetnik: prikazuje Android notifikaciju s tekstom iz EXTRA_TEXT.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
        // A missing extra becomes an empty string here, so both a missing and a blank text post
        // nothing.
        if (text.isBlank()) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registered on every broadcast; Android keeps an existing channel's importance, so
        // repeating the call is harmless.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, context.getString(R.string.reminder_channel),
            NotificationManager.IMPORTANCE_HIGH   // sistem: zvuk + vibracija
        ))

        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))   // tekst u fioci ne seče se
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        try {
            // Two broadcasts with identical text share one id, so the second notification replaces
            // the first.
            NotificationManagerCompat.from(context).notify(text.hashCode(), notif)
        } catch (e: Throwable) { /* npr. odbijena dozvola za notifikacije — greška se ignoriše */ }
    }

    companion object {
        /**
         * Senders must put the reminder text under the EXTRA_TEXT key for anything to be shown.
         */
        const val CHANNEL = "atlas_reminders"
        const val EXTRA_TEXT = "text"
    }
}
