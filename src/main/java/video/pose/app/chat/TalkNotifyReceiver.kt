package video.pose.app.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires when the user dismisses the Talk notification from the shade (its
 * `deleteIntent`), and hands the message seq the notification was built from to
 * the attached callback.
 */
class TalkNotifyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != ACTION_DISMISSED) return
        val seq = intent.getLongExtra(EXTRA_SEQ, NO_SEQ)
        // A missing extra reads as NO_SEQ (0). Any seq at or below 0 is never reported.
        if (seq <= 0L) return
        try {
            // With no callback attached, the dismissal is dropped. Callback errors are logged, not
            // rethrown.
            dismissed?.invoke(seq)
        } catch (e: Throwable) {
            Log.w("posevideo", "talk notify dismiss failed: ${e.message}")
        }
    }

    companion object {
        const val ACTION_DISMISSED = "video.pose.app.action.TALK_NOTIFY_DISMISSED"
        const val EXTRA_SEQ = "video.pose.app.extra.TALK_NOTIFY_SEQ"
        const val NO_SEQ = 0L

        /** Callback told about a dismissal, set through [attach]. */
        @Volatile
        private var dismissed: ((Long) -> Unit)? = null

        fun attach(callback: (Long) -> Unit) {
            // Only one callback is held; a later attach replaces the earlier one.
            dismissed = callback
        }
    }
}
