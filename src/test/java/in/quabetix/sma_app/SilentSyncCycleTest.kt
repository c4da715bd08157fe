/*
 * Tests one receiver cycle end to end against BackendStub. Each test posts records to the stub,
 * writes the Flutter preferences the receiver reads, fires the armed alarm through runDueAlarm and
 * checks what was posted. setUp clears LiveSyncService's static token and arms the first alarm,
 * and every later runDueAlarm fails unless the cycle before re-armed it. Together the tests fix
 * the receiver's rules on tokens, filters, duplicates, lead scores and first-fetch baselines.
 */
package `in`.quabetix.sma_app

import android.app.AlarmManager
import android.content.Intent

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class SilentSyncCycleTest {

    private val token = "test-token"
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A new stub on a free port for each test, so no records carry over.
     */
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        backend = BackendStub(token).start()
        // The signed-out app: LiveSyncService started without a token caches none.
        Robolectric.buildService(LiveSyncService::class.java).create().startCommand(0, 1)
        SilentSyncReceiver.scheduleSilentCheck(context)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Points the base URL at the stub's port; withToken = null writes no token key at all, which
     * is how a signed-out Flutter side looks.
     */
    private fun signIn(settings: Map<String, Any> = emptyMap(), withToken: String? = token) = writeFlutterPrefs(context, withToken, "http://127.0.0.1:${backend.port}", settings)

    /**
     * Seeds the stub directly with the correct token. The stub answers 201 only after storing the
     * record, so any other code fails the test here.
     */
    private fun post(path: String, record: String) {
        val conn = URL("http://127.0.0.1:${backend.port}$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(record.toByteArray()) }
        assertEquals(201, conn.responseCode)
    }

    /**
     * Builds the JSON by string templates with no escaping, so text must not hold quotes, and
     * extra must begin with a comma because it is appended as further fields.
     */
    private fun conversation(id: String, name: String, text: String, at: Instant = Instant.now(), extra: String = "") =
        post("/api/chat/conversations", """{"id":"$id","senderName":"$name","lastUserMessage":"$text","lastUserMessageAt":"$at"$extra}""")

    @Test
    fun cycleWithFlutterTokenPollsAndReArms() {
        signIn()
        conversation("c1", "Asha", "hello there")
        val shown = runDueAlarm(context)
        assertEquals(1, shown.size)
        assertEquals("Asha", shown[0].title())
        assertEquals("hello there", shown[0].text())
        assertEquals("c1", shown[0].payload())
        val next = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The next alarm lies 13 to 15 s ahead. A second run with no new data posts nothing, so
        // the receiver remembers what it already notified.
        assertTrue(next.triggerAtMs - System.currentTimeMillis() in 13_000L..15_000L)
        assertEquals(0, runDueAlarm(context).size)
    }

    @Test
    fun cycleFallsBackToLiveSyncTokenAndWithoutAnyTokenOnlyReArms() {
        // Neither the preferences nor the service cache holds a token, so the cycle can only
        // re-arm. Once the service caches the token, the same waiting message is notified.
        signIn(withToken = null)
        conversation("c1", "Asha", "hello there")
        // runDueAlarm fails unless the receiver re-armed itself.
        assertEquals(0, runDueAlarm(context).size)
        Robolectric.buildService(LiveSyncService::class.java, Intent().putExtra(LiveSyncService.EXTRA_TOKEN, token)).create().startCommand(0, 2)
        assertEquals(listOf("hello there"), runDueAlarm(context).map { it.text() })
    }

    @Test
    fun rejectedTokenNotifiesNothingAndStillReArms() {
        // The stub answers 401 to any other token on every path, so neither the chat nor the
        // appointment produces a notification.
        signIn(withToken = "expired-token")
        conversation("c1", "Asha", "hello there")
        post("/api/appointments", """{"id":1,"customerName":"Meera"}""")
        assertEquals(0, runDueAlarm(context).size)
    }

    @Test
    fun threadFallbackTakesTheLatestCustomerMessage() {
        signIn()
        // An empty lastUserMessage with unread messages makes the receiver read the thread. The
        // expected text shows that senders customer and user both count, agent does not, and the
        // latest counting message wins: id 2 over id 1.
        conversation("c2", "Ravi", "", extra = ""","unreadCount":2""")
        post("/api/chat/conversations/c2/messages", """{"id":1,"sender":"customer","content":"first question","timestamp":"${Instant.now()}"}""")
        post("/api/chat/conversations/c2/messages", """{"id":2,"sender":"user","content":"is the blue one available","timestamp":"${Instant.now()}"}""")
        post("/api/chat/conversations/c2/messages", """{"id":3,"sender":"agent","content":"let me check","timestamp":"${Instant.now()}"}""")
        val shown = runDueAlarm(context)
        assertEquals(listOf("Ravi"), shown.map { it.title() })
        assertEquals("is the blue one available", shown[0].text())
    }

    @Test
    fun filteredMessagesNotifyNothing() {
        // One conversation per filter: c1 fails the disabled WhatsApp setting, c2 is three hours
        // old, and c3 is a bot system payload. Only c4 passes them all.
        signIn(mapOf("notif_whatsapp_enabled" to false))
        conversation("c1", "Wa", "hello there", extra = ""","platform":"whatsapp"""")
        conversation("c2", "Stale", "hello there", at = Instant.now().minusSeconds(3 * 3600), extra = ""","platform":"instagram"""")
        conversation("c3", "Bot", "bot_id: 42", extra = ""","platform":"instagram"""")
        conversation("c4", "Ig", "hello there", extra = ""","platform":"instagram"""")
        assertEquals(listOf("Ig"), runDueAlarm(context).map { it.title() })
    }

    @Test
    fun sameTextAgainWithinTwoMinutesIsADuplicate() {
        signIn()
        conversation("c1", "Asha", "hello there")
        assertEquals(1, runDueAlarm(context).size)
        // A later timestamp alone does not make a new message: the same conversation with the same
        // text 30 s later posts nothing.
        conversation("c1", "Asha", "hello there", at = Instant.now().plusSeconds(30))
        assertEquals(0, runDueAlarm(context).size)
    }

    @Test
    fun noChatNotificationWhileTheAppIsInTheForeground() {
        signIn()
        // setup resumes the activity, so the foreground flag is set. The pause in finally clears
        // the static flag so that it cannot suppress notifications in later tests.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        conversation("c1", "Asha", "hello there")
        try { assertEquals(0, runDueAlarm(context).size) } finally { activity.pause() }
    }

    @Test
    fun intentTitleUsesTheLeadScoreCachedByTheLastCycle() {
        // With all-message notifications off and the probability option on, the first cycle posts
        // nothing but caches the lead score of 70, matched by conversation id 7 to lead id 7. The
        // second cycle shows the score in the title, and "hello again" stays at 70 because a
        // greeting never lowers a stored score.
        signIn(mapOf("notif_opt_probability" to true, "notif_opt_all_messages" to false))
        post("/api/crm/leads", """{"id":7,"name":"Asha","probability":70}""")
        conversation("7", "Asha", "hello")
        assertEquals(0, runDueAlarm(context).size)
        conversation("7", "Asha", "hello again")
        assertEquals(listOf("Asha • 70% Intent"), runDueAlarm(context).map { it.title() })
    }

    @Test
    fun appointmentsAndOrdersNotifyOnlyWhatIsAddedAfterTheFirstFetch() {
        signIn()
        // Records present at the first fetch form a baseline and are never notified; only the ids
        // added afterwards are. An order can carry its name and phone in a nested contact, its
        // title holds the id and amount, and both payloads are "phone:" plus the number.
        post("/api/appointments", """{"id":1,"customerName":"Old","serviceName":"Haircut"}""")
        post("/api/whatsapp/orders", """{"id":1,"customerName":"Old","totalAmount":100}""")
        assertEquals(0, runDueAlarm(context).size)
        post("/api/appointments", """{"id":2,"customerName":"Meera","serviceName":"Haircut","customerPhone":"9876500000"}""")
        post("/api/whatsapp/orders", """{"id":2,"contact":{"name":"Kiran","phone":"9123400000"},"totalAmount":499}""")
        val shown = runDueAlarm(context)
        assertEquals(listOf("📅 New Appointment Booked", "🛒 New Order #2 • ₹499"), shown.map { it.title() })
        assertEquals(listOf("Meera • Haircut", "Kiran"), shown.map { it.text() })
        assertEquals(listOf("phone:9876500000", "phone:9123400000"), shown.map { it.payload() })
        // A third run finds nothing newer than what has already been notified.
        assertEquals(0, runDueAlarm(context).size)
    }
}
