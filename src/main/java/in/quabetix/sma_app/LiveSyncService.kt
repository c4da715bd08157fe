/*
 * Holds the token from the most recent start in a static volatile field that any thread reads
 * through getCachedToken; the service binds nothing and asks the system not to restart it.
 */
package `in`.quabetix.sma_app

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LiveSyncService : Service() {

    companion object {
        const val EXTRA_TOKEN = "token"

        // The signed-in token from the last start; SilentSyncReceiver falls back to it.
        @Volatile private var cachedToken: String? = null

        fun getCachedToken(): String? = cachedToken
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without the extra overwrites the cache with null rather than keeping the earlier
        // token.
        cachedToken = intent?.getStringExtra(EXTRA_TOKEN)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
