/*
 * Robolectric tests of the alarm the receiver arms, the foreground flag, the notification helper
 * and the token cache. Each test reads its results through shadows of the system services:
 * scheduled alarms, active notifications and the intents saved inside PendingIntents.
 * MainActivity's flag and LiveSyncService's token are static, so they carry over between tests
 * unless a test resets them.
 */
package `in`.quabetix.sma_app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current application's AlarmManager.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun scheduleArmsOneAlarmForTheReceiverAndCancelRemovesIt() {
        // Without exact-alarm permission the alarm is inexact. Two schedule calls leave one alarm,
        // so the second replaces the first, and its trigger lies 13 to 15 s ahead rather than at
        // the 60 000 ms passed first.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        SilentSyncReceiver.scheduleSilentCheck(context, 60_000L)
        SilentSyncReceiver.scheduleSilentCheck(context)
        assertEquals(1, alarms.scheduledAlarms.size)
        val inexact = alarms.peekNextScheduledAlarm()!!
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, inexact.windowLengthMs)
        assertEquals(SilentSyncReceiver::class.java.name, shadowOf(inexact.operation).savedIntent.component!!.className)
        assertTrue(inexact.triggerAtMs - System.currentTimeMillis() in 13_000L..15_000L)

        // With permission granted the same call yields an exact alarm, and there is still only
        // one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SilentSyncReceiver.scheduleSilentCheck(context)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm()!!.windowLengthMs)

        SilentSyncReceiver.cancelSilentCheck(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun launchArmsTheCheckAndTracksTheForeground() {
        // setup runs create, start and resume, so onCreate arms the alarm and onResume sets the
        // flag that pause then clears.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(MainActivity.isAppInForeground())
        activity.pause()
        assertFalse(MainActivity.isAppInForeground())
    }

    @Test
    fun eachNotificationOpensMainActivityWithItsPayload() {
        MainActivity.showNativeNotificationStatic(context, "Asha", "hello", "c1")
        MainActivity.showNativeNotificationStatic(context, "Ravi", "hi", "phone:9876500000")
        // Sorting by id restores the order of posting, because ids come from an increasing
        // counter.
        val shown = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.sortedBy { it.id }.map { it.notification }
        assertEquals(listOf("Asha", "Ravi"), shown.map { it.title() })
        assertEquals(listOf("hello", "hi"), shown.map { it.text() })
        assertEquals(listOf("c1", "phone:9876500000"), shown.map { it.payload() })
        assertEquals(MainActivity::class.java.name, shadowOf(shown[1].contentIntent).savedIntent.component!!.className)
        // A tap opens the screen with the payload in its intent.
        val tapped = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown[0].contentIntent).savedIntent).setup()
        assertEquals("c1", tapped.get().intent.getStringExtra(MainActivity.EXTRA_PAYLOAD))
        tapped.pause()
    }

    @Test
    fun liveSyncServiceCachesTheSignedInToken() {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(LiveSyncService::class.java, Intent().putExtra(LiveSyncService.EXTRA_TOKEN, "jwt-1")).create().startCommand(0, 1)
        assertEquals("jwt-1", LiveSyncService.getCachedToken())
    }
}
