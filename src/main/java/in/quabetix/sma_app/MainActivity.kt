/*
 * Tracks whether the activity is on screen in a static volatile flag and posts notifications that
 * reopen it with a payload string. onResume and onPause keep the flag current, and
 * isAppInForeground reads it from any thread. onCreate arms the first silent check. The
 * notification helper lives in the companion, so code that holds only a Context can post one.
 */
package `in`.quabetix.sma_app

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import java.util.concurrent.atomic.AtomicInteger

class MainActivity : Activity() {

    companion object {
        const val CHANNEL_ID = "sma_silent_sync"
        const val EXTRA_PAYLOAD = "payload"

        @Volatile private var inForeground = false
        private val nextNotificationId = AtomicInteger(1)

        fun isAppInForeground(): Boolean = inForeground

        // Each call posts its own notification; tapping it opens MainActivity with the payload.
        fun showNativeNotificationStatic(context: Context, title: String, body: String, payload: String) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android 8 on, so the channel is created on first use there,
            // while older releases build without a channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH))
            }
            // The counter starts at 1 and gives each notification its own id, so none replaces
            // another, and the same id is used as the PendingIntent request code.
            val id = nextNotificationId.getAndIncrement()
            val intent = Intent(context, MainActivity::class.java).putExtra(EXTRA_PAYLOAD, payload)
            // Intents that differ only in extras count as the same PendingIntent, so without the
            // distinct request code FLAG_UPDATE_CURRENT would overwrite the payload of every
            // earlier notification with the newest one.
            val pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            @Suppress("DEPRECATION")
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
            val notification = builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setContentIntent(pi).setAutoCancel(true).build()
            manager.notify(id, notification)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing else arms the receiver's chain; each run of the receiver re-arms the next.
        SilentSyncReceiver.scheduleSilentCheck(this)
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
    }

    override fun onPause() {
        inForeground = false
        super.onPause()
    }
}
