/*
 * Turns a screen-off broadcast into a one-shot end callback for screen capture, registering a
 * non-exported receiver on the application context with the given handler in init and
 * unregistering it on close.
 */
package video.pose.app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.core.content.ContextCompat

/** Early-stop signal for foreground screen capture: ends once when the screen turns off. */
class ScreenCaptureEndSignals(
    context: Context,
    handler: Handler,
    private val end: () -> Unit,
) : AutoCloseable {
    private val app = context.applicationContext
    private var delivered = false
    private var closed = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) revoked()
        }
    }

    init {
        ContextCompat.registerReceiver(
            app,
            receiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
            null,
            handler,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    @Synchronized
    fun revoked() {
        // end runs at most once and never after close, whether revoked comes from the broadcast or
        // from a direct call.
        if (!closed && !delivered) {
            delivered = true
            end()
        }
    }

    @Synchronized
    override fun close() {
        // Repeated close calls skip unregistering, which would otherwise throw for a receiver that
        // was already removed.
        if (!closed) {
            closed = true
            app.unregisterReceiver(receiver)
        }
    }
}
