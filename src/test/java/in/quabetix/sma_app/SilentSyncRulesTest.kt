/*
 * Tests the receiver's pure rules: the effective lead score computed from message text and a
 * stored score, the recognition of system payloads, and staleness by timestamp. The expected
 * numbers form a ladder. Rejection words give 5 and system payloads give 0. Keyword groups raise
 * the score to floors of 80, 60, 50, 45 and 30, any other non-blank text to at least 15, and blank
 * text gives 0. The result never exceeds 100.
 */
package `in`.quabetix.sma_app

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import `in`.quabetix.sma_app.SilentSyncReceiver.Companion.calculateEffectiveProbability
import `in`.quabetix.sma_app.SilentSyncReceiver.Companion.isIgnoredSystemPayload
import `in`.quabetix.sma_app.SilentSyncReceiver.Companion.isMessageStale

@RunWith(RobolectricTestRunner::class)
class SilentSyncRulesTest {

    @Test
    fun rejectionAndSystemPayloadsOverrideTheStoredScore() {
        // Rejection wins even over a stored 90, Hinglish phrases included, while a bot_id payload
        // gives 0, which is below the rejection value.
        assertEquals(5, calculateEffectiveProbability("ok, cancel", 90))
        assertEquals(5, calculateEffectiveProbability("Abhi nahi, baad me", 70))
        assertEquals(0, calculateEffectiveProbability("bot_id: 12 ok", 90))
        // "stop" must stand as a word: "nonstop" is no rejection.
        assertEquals(30, calculateEffectiveProbability("nonstop service?", 0))
    }

    @Test
    fun affirmationRaisesToFloorsAndNeverLowers() {
        // Affirmations step the score up, 30 to 45, 50 to 60 and 70 to 75, while 90 stays, so the
        // result is never below the stored score.
        assertEquals(45, calculateEffectiveProbability("yes", 30))
        assertEquals(60, calculateEffectiveProbability("yes", 50))
        assertEquals(75, calculateEffectiveProbability("theek hai", 70))
        assertEquals(90, calculateEffectiveProbability("okay", 90))
        // "ok" inside "book" is not an affirmation.
        assertEquals(15, calculateEffectiveProbability("facebook", 0))
    }

    @Test
    fun keywordGroupsRaiseToTheirMinimums() {
        // Floors by group: payment proof 80, demo 60, contact channel 50, pricing 45, timing
        // question 30, and plain text 15. A stored 70 beats the 15 floor.
        assertEquals(80, calculateEffectiveProbability("sent the UPI screenshot", 0))
        assertEquals(60, calculateEffectiveProbability("can I get a demo", 10))
        assertEquals(50, calculateEffectiveProbability("share your whatsapp", 0))
        assertEquals(45, calculateEffectiveProbability("pricing", 0))
        assertEquals(30, calculateEffectiveProbability("kab milega", 0))
        assertEquals(15, calculateEffectiveProbability("hello", 0))
        assertEquals(70, calculateEffectiveProbability("hello", 70))
    }

    @Test
    fun plainTextEmptyTextAndTheCap() {
        assertEquals(15, calculateEffectiveProbability("xyz", 0))
        // Whitespace-only text counts as empty and gives 0, and a stored 150 is capped to 100.
        assertEquals(0, calculateEffectiveProbability("   ", 0))
        assertEquals(100, calculateEffectiveProbability("xyz", 150))
    }

    @Test
    fun systemPayloadsAreRecognised() {
        // Matching ignores case, as BOT_ID shows, and "supported" on its own does not match.
        for (text in listOf("BOT_ID: 7", "flow node_id: 3", "\u26a0\ufe0f Unsupported message", "📎 Unsupported file", "an unsupported WhatsApp type", "unsupported: sticker", "Message type unknown")) {
            assertTrue(text, isIgnoredSystemPayload(text))
        }
        assertFalse(isIgnoredSystemPayload("is this supported?"))
    }

    @Test
    fun staleOnlyWhenEveryReadingIsOlderThan25Minutes() {
        val now = Instant.now()
        // Blank or unparseable times are never stale, so a message is dropped only when its time
        // shows it to be old.
        assertFalse(isMessageStale(""))
        assertFalse(isMessageStale("not a time"))
        // 5 minutes old is fresh and 60 minutes is stale, which agrees with the 25-minute bound.
        assertFalse(isMessageStale(now.minusSeconds(5 * 60).toString()))
        assertTrue(isMessageStale(now.minusSeconds(60 * 60).toString()))
        // An IST wall time from 10 minutes ago, with no zone and a space, is fresh.
        val istWall = LocalDateTime.ofInstant(now.minusSeconds(10 * 60), ZoneId.of("Asia/Kolkata")).withNano(0)
        assertFalse(isMessageStale(istWall.toString().replace("T", " ")))
        // A UTC wall time from 10 minutes ago is fresh too; from 2 hours ago it is stale.
        assertFalse(isMessageStale(LocalDateTime.ofInstant(now.minusSeconds(10 * 60), ZoneOffset.UTC).withNano(0).toString()))
        // A zone-less time is read both as UTC and as IST. A UTC wall time from 2 hours ago is 7.5
        // hours old when read as IST and old under both readings, so it is stale. An IST wall time
        // from 10 minutes ago, read as UTC, lies 5 h 20 min in the future, which is not old.
        assertTrue(isMessageStale(LocalDateTime.ofInstant(now.minusSeconds(2 * 3600), ZoneOffset.UTC).withNano(0).toString()))
    }
}
