/*
 * Runs a self-repeating background poll: an alarm fires this receiver, which reads the auth token
 * and server address from the Flutter preference file and queries the conversation, lead,
 * appointment and order endpoints. Items it has not seen before are passed to
 * MainActivity.showNativeNotificationStatic. Each run ends by scheduling the next alarm 15 seconds
 * later, so one scheduleSilentCheck call starts a repeating loop, and cancelSilentCheck removes an
 * alarm that is still pending. Settings are read from keys prefixed "flutter.", while seen-state
 * lives in two native preference files: SMASyncPrefs for appointments and orders, and SYNC_PREFS
 * for conversation text, timestamps and lead scores.
 */
package `in`.quabetix.sma_app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state between runs apart from baseUrl. All persistence goes through SharedPreferences,
 * so each alarm delivery can be handled from scratch.
 */
class SilentSyncReceiver : BroadcastReceiver() {

    companion object {
        /**
         * scheduleSilentCheck and cancelSilentCheck must build their PendingIntent with this same
         * code and component; otherwise cancel would not match the scheduled alarm.
         */
        const val ALARM_REQUEST_CODE = 9923
        /**
         * Preference file holding per-conversation last text and time, notification dedupe data
         * and lead_prob_ scores.
         */
        private const val SYNC_PREFS = "sma_background_sync_prefs"

        /**
         * Matches whole words only, so "ok" does not fire inside "book". A regex of \b around "?"
         * would only match between two word characters, so "?" is checked as a plain substring
         * instead.
         */
        private fun containsWord(text: String, word: String): Boolean {
            if (word == "?") return text.contains("?")
            val pattern = java.util.regex.Pattern.compile("\\b${java.util.regex.Pattern.quote(word)}\\b")
            return pattern.matcher(text).find()
        }

        // Keyword heuristics raise the stored lead score to fixed floors; rejections force a low score.
        fun calculateEffectiveProbability(messageText: String, probability: Int): Int {
            // Order of checks matters: system payloads return 0 and any rejection returns 5 before
            // any floor is applied, so "ok, cancel" scores 5 whatever the stored score was.
            val text = messageText.lowercase().trim()
            if (isIgnoredSystemPayload(text)) return 0

            val rejectionKeywords = arrayOf("nahi", "nahi chahiye", "rehne do", "not interested", "baad me", "abhi nahi", "no thanks", "stop", "cancel", "mat karo")
            // Matching is whole-word here, so "no thanks" matches but "nothing" does not hit "no".
            if (rejectionKeywords.any { containsWord(text, it) }) return 5

            val affirmationKeywords = arrayOf("haan", "yes", "sure", "ok", "okay", "theek hai", "chalega", "kar do", "batao", "send karo", "bhejo", "interested")
            var calculatedProb = probability
            if (affirmationKeywords.any { containsWord(text, it) }) {
                // Affirmation floors depend on the incoming score. For example, 20 becomes 45, 50
                // becomes 60 and 70 becomes 75, while 85 keeps 85.
                val floor = when {
                    probability < 40 -> 45
                    probability < 60 -> 60
                    probability < 80 -> 75
                    else -> probability
                }
                calculatedProb = maxOf(floor, probability)
            }

            // Payment and contact lists use plain substring matching, unlike the other lists. For
            // example, "phone" also matches "phones".
            val paymentKeywords = arrayOf("payment link", "pay link", "payment done", "paid", "pay kar diya", "screenshot", "upi", "qr code", "utr", "transaction", "ready to pay", "account number", "bhejo link", "link bhejo", "payment kaise karu")
            // Trace for ("ok send the payment link", 20): no rejection; "ok" lifts 20 to 45;
            // "payment link" lifts 45 to 80; no later floor is above 80, so the result is 80.
            if (paymentKeywords.any { text.contains(it) }) {
                if (calculatedProb < 80) calculatedProb = 80
            }

            // Every floor from here down only raises the score and never lowers one already set
            // higher.
            val bookingKeywords = arrayOf("demo", "booking", "book now", "book kar", "book demo", "schedule demo", "trial", "free trial", "callback", "call me", "call back", "appointment")
            if (bookingKeywords.any { containsWord(text, it) }) {
                if (calculatedProb < 60) calculatedProb = 60
            }

            val contactKeywords = arrayOf("whatsapp", "wa number", "phone", "contact", "number", "call me", "call karo", "batao number", "whats app")
            if (contactKeywords.any { text.contains(it) }) {
                if (calculatedProb < 50) calculatedProb = 50
            }

            val businessKeywords = arrayOf("price", "pricing", "rate", "cost", "charge", "charges", "fees", "buy", "purchase", "order", "subscribe", "subscription", "activate", "lead", "leads", "automation", "campaign", "services", "setup", "lena hai", "kharidna", "kharidna hai", "deal", "bill", "invoice", "discount", "offer", "plan", "plans")
            if (businessKeywords.any { containsWord(text, it) }) {
                if (calculatedProb < 45) calculatedProb = 45
            }

            val questionKeywords = arrayOf("?", "kya", "kab", "kahan", "kyu", "kaise", "can you", "do you", "is it", "how to", "how much", "features", "details", "available", "urgent", "bolo")
            if (questionKeywords.any { containsWord(text, it) }) {
                if (calculatedProb < 30) calculatedProb = 30
            }

            val lowIntentKeywords = arrayOf("hi", "hello", "hey", "hu", "namaste", "kese", "sir", "madam", "bhai", "bro", "hlo")
            if (lowIntentKeywords.any { containsWord(text, it) }) {
                if (calculatedProb < 15) calculatedProb = 15
            }

            // A non-empty message that matched nothing and had a stored score of 0 gets 15. Empty
            // text with a score of 0 stays 0. A negative stored score with no keyword match passes
            // through unchanged.
            if (calculatedProb == 0 && text.isNotEmpty()) calculatedProb = 15
            // Only the upper bound is clamped, because stored scores above 100 are possible
            // inputs.
            return calculatedProb.coerceAtMost(100)
        }

        /**
         * Sets a one-shot alarm at wall-clock now plus delayMs. Because the PendingIntent matches
         * the existing one, the call replaces any alarm already pending rather than adding a
         * second one.
         */
        fun scheduleSilentCheck(context: Context, delayMs: Long = 15_000L) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, SilentSyncReceiver::class.java)
                val pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val triggerTime = System.currentTimeMillis() + delayMs
                // From Android S, an exact alarm is used only when the app may schedule exact
                // alarms. In every other case the inexact allow-while-idle variant is used, so the
                // delay can stretch under Doze.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi)
                    else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi)
                } else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi)
            } catch (e: Exception) { e.printStackTrace() }
        }

        fun cancelSilentCheck(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, SilentSyncReceiver::class.java)
                val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                // Recreating the PendingIntent with identical code, component and flags lets
                // AlarmManager match and cancel the one set by scheduleSilentCheck. Errors are
                // ignored.
                alarmManager.cancel(PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags))
            } catch (e: Exception) {}
        }

        fun isIgnoredSystemPayload(messageText: String): Boolean {
            val normalized = messageText.lowercase().trim()
            // Input is lowercased and trimmed first. Some markers must appear at the start, while
            // "node_id:", "unsupported whatsapp", "unsupported:" and "message type unknown" match
            // anywhere in the text.
            return normalized.startsWith("bot_id:") || normalized.contains("node_id:") || normalized.startsWith("\u26a0\ufe0f unsupported") || normalized.startsWith("📎 unsupported") || normalized.contains("unsupported whatsapp") || normalized.contains("unsupported:") || normalized.contains("message type unknown")
        }

        // The timestamp is read both as UTC and as IST; it is stale only if even the closest reading is too old.
        fun isMessageStale(timeStr: String): Boolean {
            // An empty timestamp is treated as fresh, so callers can pass a missing field without
            // suppressing the message.
            if (timeStr.isEmpty()) return false
            return try {
                // A space separator is turned into the ISO "T" so that "date time" strings parse
                // with the ISO parsers below.
                val cleanStr = timeStr.trim().replace(" ", "T")
                // Zero means "could not parse". Every parse failure below is swallowed and just
                // leaves its reading at 0.
                var utcTime: Long = 0
                var istTime: Long = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // Strings with no zone marker get "Z" appended so Instant.parse reads them
                        // as UTC.
                        val instantStr = if (cleanStr.endsWith("Z") || cleanStr.contains("+")) cleanStr else "${cleanStr}Z"
                        utcTime = Instant.parse(instantStr).toEpochMilli()
                    } catch (e: Exception) {}
                    try {
                        // LocalDateTime.parse rejects strings carrying a zone, so for zoned input
                        // only the UTC reading is set.
                        val localTime = LocalDateTime.parse(cleanStr)
                        istTime = localTime.atZone(ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli()
                    } catch (e: Exception) {}
                    // If the Instant parse failed, the time is retried as a zone-less local time
                    // pinned to UTC.
                    if (utcTime == 0L) try { utcTime = LocalDateTime.parse(cleanStr).atZone(ZoneOffset.UTC).toInstant().toEpochMilli() } catch (e: Exception) {}
                }
                // Fallback path for devices below Android O, where java.time was skipped.
                // DateFormat.parse(String) reads from the start of the text, so trailing fractions
                // or zone text are ignored.
                if (utcTime == 0L && istTime == 0L) {
                    try {
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        utcTime = sdf.parse(cleanStr)?.time ?: 0L
                    } catch (e: Exception) {}
                    try {
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                        sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Kolkata")
                        istTime = sdf.parse(cleanStr)?.time ?: 0L
                    } catch (e: Exception) {}
                }
                // 25 minutes is 1,500,000 ms.
                val staleThresholdMs = 25 * 60 * 1000L
                val now = System.currentTimeMillis()
                val deltas = mutableListOf<Long>()
                if (utcTime > 0) deltas.add(Math.abs(now - utcTime))
                if (istTime > 0) deltas.add(Math.abs(now - istTime))
                // Taking the smaller gap tolerates an unknown zone. For example, an IST wall time
                // that is really 10 minutes old reads about 5h20m into the future as UTC but 10
                // minutes as IST, so the minimum of 10 minutes keeps it fresh. With no readable
                // time the result is false.
                deltas.isNotEmpty() && (deltas.minOrNull() ?: 0L) > staleThresholdMs
            } catch (e: Exception) { false }
        }
    }

    // Every request's address is built on this; onReceive reads it from flutter.api_base_url.
    private var baseUrl = "https://backend.example"

    /**
     * Reads through prefs.all instead of getBoolean so a value stored as a String or Number does
     * not throw. For example, "TRUE" gives true, 0 gives false, and a missing key gives the
     * default.
     */
    private fun getBoolPref(context: Context, key: String, default: Boolean): Boolean {
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val value = prefs.all["flutter.$key"]
            return when (value) {
                is Boolean -> value
                is String -> value.toBoolean()
                is Number -> value.toInt() != 0
                else -> default
            }
        } catch (e: Exception) {
            return default
        }
    }

    /**
     * Numbers are truncated with toInt, and Flutter typically stores ints as Long. Text that is
     * not an integer falls back to default.
     */
    private fun getIntPref(context: Context, key: String, default: Int): Int {
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val value = prefs.all["flutter.$key"]
            return when (value) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: default
                else -> default
            }
        } catch (e: Exception) {
            return default
        }
    }

    /**
     * Returns the body only for 2xx responses. Other status codes, timeouts or I/O errors return
     * null, which every caller treats as "skip this endpoint".
     */
    private fun httpGet(urlStr: String, token: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 7000
                readTimeout = 7000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
            }
            if (conn.responseCode in 200..299) {
                // Lines are joined without separators; JSON bodies are unaffected, since a raw
                // line break can only sit in whitespace between tokens.
                conn.inputStream.bufferedReader().useLines { it.joinToString("") }
            } else null
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and failure alike, so no connection stays open between alarm runs.
            conn?.disconnect()
        }
    }

    private fun pollAppointmentsAndOrdersSilent(context: Context, token: String) {
        // Unlike the conversation and lead polls, this one does not check whether the app is in
        // the foreground.
        if (!getBoolPref(context, "notif_master_enabled", true)) return
        val optAllMessages = getBoolPref(context, "notif_opt_all_messages", true)
        val optAppointments = getBoolPref(context, "notif_opt_appointments", false)
        val optOrders = getBoolPref(context, "notif_opt_orders", false)

        val prefs = context.getSharedPreferences("SMASyncPrefs", Context.MODE_PRIVATE)

        // The appointment check runs when all-messages or appointments is enabled; the order check
        // below uses the same pattern with the orders option.
        if (optAllMessages || optAppointments) {
            try {
                val response = httpGet("$baseUrl/api/appointments", token)
                if (response != null && response.trim().startsWith("{")) {
                    val json = JSONObject(response)
                    val content = json.optJSONArray("data")
                    if (content != null) {
                        // On the first successful poll every listed id is marked seen without
                        // notifying, so existing appointments do not flood the user. Only ids that
                        // appear after that flag is set produce notifications.
                        val hasInitialized = prefs.getBoolean("initial_appts_done", false)
                        for (i in 0 until content.length()) {
                            val item = content.getJSONObject(i)
                            val id = item.optLong("id", 0L)
                            // Items with no id, or id 0, cannot be tracked and are skipped.
                            if (id == 0L) continue
                            val seenKey = "seen_appt_$id"
                            if (!prefs.getBoolean(seenKey, false)) {
                                // The id is marked seen before the notification is built, so a
                                // failure while formatting it will not cause a repeat on the next
                                // poll.
                                prefs.edit().putBoolean(seenKey, true).apply()
                                if (hasInitialized) {
                                    val contact = item.optJSONObject("contact")
                                    // Name fallback order: customerName, then contact.name, then
                                    // contact.firstName, then "Customer". An empty result also
                                    // becomes "Customer".
                                    val contactName = contact?.optString("name", contact?.optString("firstName", "Customer") ?: "Customer") ?: "Customer"
                                    val name = item.optString("customerName", contactName).ifEmpty { "Customer" }
                                    val contactPhone = contact?.optString("phone", "") ?: ""
                                    val phone = item.optString("customerPhone", contactPhone)
                                    val service = item.optString("serviceName", item.optString("service", "Appointment"))

                                    val title = "📅 New Appointment Booked"
                                    val msg = "$name • $service"
                                    // The last argument is "phone:<number>" when a phone is known,
                                    // otherwise an empty string.
                                    MainActivity.showNativeNotificationStatic(context, title, msg, phone.takeIf { it.isNotEmpty() }?.let { "phone:$it" } ?: "")
                                }
                            }
                        }
                        // The flag is written only after the loop finishes. If parsing throws
                        // midway, the next poll seeds again silently, and ids already marked stay
                        // seen.
                        if (!hasInitialized) {
                            prefs.edit().putBoolean("initial_appts_done", true).apply()
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        if (optAllMessages || optOrders) {
            try {
                // Only the first page of 20 orders is fetched, so orders beyond it are never seen
                // by this poll.
                val response = httpGet("$baseUrl/api/whatsapp/orders?page=0&size=20", token)
                if (response != null && response.trim().startsWith("{")) {
                    val json = JSONObject(response)
                    // Accepts both a paged shape {data:{content:[...]}} and a flat {data:[...]}.
                    val content = json.optJSONObject("data")?.optJSONArray("content") ?: json.optJSONArray("data")
                    if (content != null) {
                        val hasInitialized = prefs.getBoolean("initial_orders_done", false)
                        for (i in 0 until content.length()) {
                            val order = content.getJSONObject(i)
                            val orderId = order.optLong("id", 0L)
                            if (orderId == 0L) continue
                            val seenKey = "seen_order_$orderId"
                            if (!prefs.getBoolean(seenKey, false)) {
                                prefs.edit().putBoolean(seenKey, true).apply()
                                if (hasInitialized) {
                                    val contact = order.optJSONObject("contact")
                                    val contactName = contact?.optString("name", contact?.optString("firstName", "Customer") ?: "Customer") ?: "Customer"
                                    val name = order.optString("customerName", contactName).ifEmpty { "Customer" }
                                    val contactPhone = contact?.optString("phone", "") ?: ""
                                    val phone = order.optString("customerPhone", contactPhone)
                                    // Shows totalAmount, else subtotal, else "0".
                                    val total = order.opt("totalAmount")?.toString() ?: order.opt("subtotal")?.toString() ?: "0"

                                    val title = "🛒 New Order #$orderId • ₹$total"
                                    MainActivity.showNativeNotificationStatic(context, title, name, phone.takeIf { it.isNotEmpty() }?.let { "phone:$it" } ?: "")
                                }
                            }
                        }
                        if (!hasInitialized) {
                            prefs.edit().putBoolean("initial_orders_done", true).apply()
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    private fun pollConversationsSilent(context: Context, token: String) {
        // No background notifications are raised while the app is in the foreground.
        if (MainActivity.isAppInForeground()) return
        if (!getBoolPref(context, "notif_master_enabled", true)) return

        val optAllMessages = getBoolPref(context, "notif_opt_all_messages", true)
        val optInterested = getBoolPref(context, "notif_opt_interested", false)
        val optProbability = getBoolPref(context, "notif_opt_probability", false)
        val probThreshold = getIntPref(context, "notif_prob_threshold", 50)

        val waEnabled = getBoolPref(context, "notif_whatsapp_enabled", true)
        val igEnabled = getBoolPref(context, "notif_instagram_enabled", true)
        val fbEnabled = getBoolPref(context, "notif_facebook_enabled", true)

        val prefs = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        val hasInitialized = prefs.getBoolean("initial_convs_done", false)

        // A failed request ends this poll for the current run; the next alarm tries again.
        val response = httpGet("$baseUrl/api/chat/conversations?view=ALL", token) ?: return
        try {
            val jsonString = response.trim()
            // Accepts a bare JSON array or an object whose "data" is an array. Any other shape
            // ends the poll.
            val convList = when {
                jsonString.startsWith("[") -> JSONArray(response)
                jsonString.startsWith("{") -> {
                    val rootObj = JSONObject(response)
                    if (rootObj.has("data") && rootObj.get("data") is JSONArray) rootObj.getJSONArray("data")
                    else null
                }
                else -> null
            }
            if (convList == null) return

            for (i in 0 until convList.length()) {
                val conv = convList.getJSONObject(i)
                val convId = conv.optString("id", "")
                if (convId.isEmpty()) continue

                // Platform defaults to "whatsapp" when both platform and channel are missing.
                val platform = conv.optString("platform", conv.optString("channel", "whatsapp")).trim().lowercase()
                // The flags use substring tests and are not exclusive. A platform matching none of
                // them is never filtered out, and one matching several is skipped if any of those
                // channels is disabled.
                val isAppWhatsApp = platform == "whatsapp" || platform.contains("wa")
                val isAppInstagram = platform == "instagram" || platform.contains("ig")
                val isAppFacebook = platform == "facebook" || platform == "messenger" || platform.contains("fb")

                if (isAppWhatsApp && !waEnabled) continue
                if (isAppInstagram && !igEnabled) continue
                if (isAppFacebook && !fbEnabled) continue

                val name = conv.optString("senderName", conv.optString("customerName", "Customer"))
                var messageText = conv.optString("lastUserMessage", "").trim()
                var messageTime = conv.optString("lastUserMessageAt", "").trim()

                // Fall back to the message thread when the summary has no last user message
                val unreadCount = conv.optInt("unreadCount", 0)
                if (messageText.isEmpty() && unreadCount > 0) {
                    val thread = httpGet("$baseUrl/api/chat/conversations/$convId/messages", token)
                    if (thread != null) {
                        try {
                            val threadList = if (thread.trim().startsWith("[")) JSONArray(thread) else JSONObject(thread).optJSONArray("data")
                            if (threadList != null) {
                                // Walks the thread from its end backwards and takes the first
                                // message sent by "user" or "customer", which is assumed to be the
                                // latest.
                                for (j in threadList.length() - 1 downTo 0) {
                                    val msgObj = threadList.getJSONObject(j)
                                    if (msgObj.optString("sender", "") == "user" || msgObj.optString("sender", "") == "customer") {
                                        messageText = msgObj.optString("content", "").trim()
                                        messageTime = msgObj.optString("timestamp", "").trim()
                                        break
                                    }
                                }
                            }
                        } catch (e: Exception) {}
                    }
                }

                if (messageText.isEmpty()) continue
                // A literal "null" string is skipped like an empty message.
                if (messageText.equals("null", ignoreCase = true)) continue

                val lastMsg = prefs.getString("msg_$convId", null)
                val lastTime = prefs.getString("time_$convId", null)

                // updatedAt is used for the stale check only when the message has no timestamp of
                // its own.
                val isStale = isMessageStale(messageTime) || (messageTime.isEmpty() && isMessageStale(conv.optString("updatedAt", "")))
                // A message counts as new in three cases: it is the first one seen and has a
                // timestamp; its text differs from the stored text; or the text is unchanged but a
                // different non-empty timestamp arrived (for example "hi" at t1, then "hi" again
                // at t2). A stale message is never new.
                val isNewMessage = !isStale && messageText.isNotEmpty() && ((lastMsg == null && messageTime.isNotEmpty()) || (lastMsg != null && lastMsg != messageText) || (lastMsg == messageText && lastTime != null && messageTime.isNotEmpty() && lastTime != messageTime))

                // Reads a score saved earlier by pollLeadsSilent. onReceive runs this poll before
                // the lead poll, so the score comes from the previous run; when none is stored it
                // is 0.
                val scoreFromDb = prefs.getInt("lead_prob_$convId", 0)
                val calculatedProb = calculateEffectiveProbability(messageText, scoreFromDb)
                // A keyword-derived score of 40 or more marks the conversation as interested on
                // its own, without any server flag.
                val isInterested = conv.optBoolean("isInterested", false) || conv.optString("stage", "").contains("INTEREST", ignoreCase = true) || (conv.optString("tags", "").contains("INTEREST", ignoreCase = true) || calculatedProb >= 40)
                val meetsProb = calculatedProb >= probThreshold
                val optAppointments = getBoolPref(context, "notif_opt_appointments", false)
                val optOrders = getBoolPref(context, "notif_opt_orders", false)
                // If every specific option is off, the last clause lets messages through even with
                // all-messages off. Only the master switch stops all conversation notifications.
                val allowed = optAllMessages || (optInterested && isInterested) || (optProbability && meetsProb) || (!optInterested && !optProbability && !optAppointments && !optOrders)

                val isSystemPayload = isIgnoredSystemPayload(messageText)
                val lastNotifiedMsg = prefs.getString("last_notified_body_$convId", null)
                val lastNotifiedTime = prefs.getLong("last_notified_time_$convId", 0L)
                // The same body is suppressed if it was already notified within the last 120,000
                // ms, which is two minutes.
                val isDuplicate = lastNotifiedMsg == messageText && (System.currentTimeMillis() - lastNotifiedTime < 120000L)

                if (isNewMessage && allowed && !isSystemPayload && !isDuplicate && !messageText.equals("null", ignoreCase = true)) {
                    // With the probability option on, the title becomes, for example, "Asha • 72%
                    // Intent".
                    val displayName = if (optProbability && calculatedProb > 0) "$name • ${calculatedProb}% Intent" else name
                    MainActivity.showNativeNotificationStatic(context, displayName, messageText, convId)
                    prefs.edit().putString("last_notified_body_$convId", messageText).putLong("last_notified_time_$convId", System.currentTimeMillis()).apply()
                }

                // Text and time are saved for every conversation that got this far, whether or not
                // it notified. Stale or filtered messages are therefore recorded and do not fire
                // later.
                prefs.edit().putString("msg_$convId", messageText).putString("time_$convId", messageTime).apply()
            }

            if (!hasInitialized) prefs.edit().putBoolean("initial_convs_done", true).apply()
        } catch (e: Exception) {}
    }

    private fun pollLeadsSilent(context: Context, token: String) {
        if (MainActivity.isAppInForeground()) return
        if (!getBoolPref(context, "notif_master_enabled", true)) return
        // Lead scores are only refreshed while the probability option is enabled.
        if (!getBoolPref(context, "notif_opt_probability", false)) return

        val prefs = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
        val hasInitialized = prefs.getBoolean("initial_leads_done", false)

        val response = httpGet("$baseUrl/api/crm/leads", token) ?: return
        try {
            val jsonString = response.trim()
            val list = when {
                jsonString.startsWith("[") -> JSONArray(response)
                jsonString.startsWith("{") -> {
                    val rootObj = JSONObject(response)
                    if (rootObj.has("data") && rootObj.get("data") is JSONArray) rootObj.getJSONArray("data")
                    else null
                }
                else -> null
            }
            if (list == null) return

            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val leadId = item.optLong("id", 0L)
                if (leadId == 0L) continue
                val probability = item.optInt("probability", 0)
                // Each lead's probability is stored under its lead id for pollConversationsSilent
                // to read. A missing probability stores 0.
                prefs.edit().putInt("lead_prob_$leadId", probability).apply()
            }
            if (!hasInitialized) prefs.edit().putBoolean("initial_leads_done", true).apply()
        } catch (e: Exception) {}
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until pendingResult.finish is
        // called in the thread's finally block.
        val pendingResult = goAsync()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMA::SilentSyncWakeLock")
        // The 15-second timeout releases the wake lock on its own even if the thread hangs.
        try { wakeLock.acquire(15_000L) } catch (e: Exception) {}
        // Network calls run on a separate thread because they are not allowed on the main thread,
        // where onReceive runs.
        Thread {
            try {
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                var authToken = prefs.getString("flutter.jwt_token", null)
                // baseUrl must be set here, before any poll builds a request address.
                baseUrl = prefs.getString("flutter.api_base_url", null) ?: baseUrl
                // When no token is stored in the Flutter preferences, the value from
                // LiveSyncService.getCachedToken() is tried instead.
                if (authToken == null) authToken = LiveSyncService.getCachedToken()
                if (authToken != null && authToken.isNotEmpty()) {
                    // The conversation poll runs before the lead poll, so it scores with lead
                    // probabilities saved in an earlier run.
                    pollConversationsSilent(context, authToken)
                    pollLeadsSilent(context, authToken)
                    pollAppointmentsAndOrdersSilent(context, authToken)
                }
            } catch (e: Exception) { }
            finally {
                try { if (wakeLock.isHeld) wakeLock.release() } catch (e: Exception) {}
                // Rescheduling sits in finally, so the loop continues after errors or a missing
                // token.
                scheduleSilentCheck(context, delayMs = 15_000L)
                // Must run last and exactly once to end the async broadcast started by goAsync.
                pendingResult.finish()
            }
        }.start()
    }
}
