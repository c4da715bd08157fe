/*
 * Runs the app under Robolectric against BackendStub as a long manual session, and holds the
 * helpers the other tests share. run takes its settings from system properties, writes the Flutter
 * preferences, then launches MainActivity and sends it to the background, which arms the first
 * alarm. It then loops: it waits, fires the due alarm and prints what the cycle posted.
 * writeFlutterPrefs seeds what the receiver reads, runDueAlarm drives one cycle, and the
 * Notification extensions read back title, text and payload.
 */
package `in`.quabetix.sma_app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.BackendStub

/**
 * The start: the app under Robolectric, which plays the Android device and the app's Flutter side
 * (the one that writes FlutterSharedPreferences), against the backend stand-in in stubs/. The test
 * command doesn't run it; README.md gives its command and the properties it takes.
 */
@RunWith(RobolectricTestRunner::class)
class SilentSyncStart {

    @Test
    fun run() {
        val port = System.getProperty("start.port", "8080").toInt()
        val token = System.getProperty("start.token", "dev-token")
        // With no start.cycles the loop runs Int.MAX_VALUE times, in effect until the process
        // stops. start.pause is given in seconds.
        val cycles = System.getProperty("start.cycles")?.toInt() ?: Int.MAX_VALUE
        val pauseMs = System.getProperty("start.pause", "3").toLong() * 1000
        val backend = BackendStub(token, port).start()
        val context = RuntimeEnvironment.getApplication()
        // Every system property starting with notif_ is passed on as a string, so
        // writeFlutterPrefs stores it as a string, not a boolean.
        val settings = System.getProperties().stringPropertyNames().filter { it.startsWith("notif_") }.associateWith { System.getProperty(it) }
        writeFlutterPrefs(context, token, "http://127.0.0.1:$port", settings)
        // Launched, then sent to the background as a user would.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        println("Backend stand-in on http://127.0.0.1:$port, token $token")
        try {
            for (cycle in 1..cycles) {
                Thread.sleep(pauseMs)
                val shown = runDueAlarm(context)
                println("cycle $cycle: ${shown.size} new notification(s)")
                for (n in shown) println("  ${n.title()} | ${n.text()} | payload: ${n.payload()}")
            }
        } finally {
            backend.stop()
        }
    }
}

/** Writes what the app's Flutter side keeps in FlutterSharedPreferences, under its "flutter." keys. */
fun writeFlutterPrefs(context: Context, token: String?, baseUrl: String, settings: Map<String, Any> = emptyMap()) {
    val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
    // A null token writes nothing and removes nothing, so a token stored by an earlier write
    // stays.
    if (token != null) editor.putString("flutter.jwt_token", token)
    editor.putString("flutter.api_base_url", baseUrl)
    // Booleans are stored as booleans and every other value by its toString, each under the
    // flutter. prefix.
    for ((key, value) in settings) when (value) {
        is Boolean -> editor.putBoolean("flutter.$key", value)
        else -> editor.putString("flutter.$key", value.toString())
    }
    // commit writes synchronously, so the receiver sees the values as soon as this returns.
    editor.commit()
}

/**
 * Fires the receiver's armed alarm as the device would, waits until the receiver has re-armed it,
 * and gives the notifications that the cycle posted.
 */
fun runDueAlarm(context: Context): List<Notification> {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Counted before firing so that only the notifications this cycle adds are returned.
    val before = manager.activeNotifications.size
    val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // The loop below treats an empty schedule as "not yet re-armed". It idles the main looper so
    // that posted work runs, and it fails after 30 s.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: error("no alarm is armed"))
    val deadline = System.currentTimeMillis() + 30_000L
    while (alarms.peekNextScheduledAlarm() == null) {
        check(System.currentTimeMillis() < deadline) { "the receiver did not re-arm its alarm" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Ids grow with each notification, so the new ones come last in id order.
    return manager.activeNotifications.sortedBy { it.id }.drop(before).map { it.notification }
}

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/**
 * Reads the payload from the intent saved behind the content intent, the extra that MainActivity
 * puts there.
 */
fun Notification.payload(): String? = shadowOf(contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_PAYLOAD)
