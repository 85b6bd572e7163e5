package video.pose.app.calls

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.text.Regex

/**
 * Recognizes the intents and pose.video URLs that lead into a call and
 * keeps the offered-but-unclaimed entry in a slot the call screen drains.
 */
object CallIntents {
    const val ACTION_OPEN = "video.pose.app.action.CALL_OPEN"

    const val EXTRA_CALL = "video.pose.app.extra.CALL_ID"
    const val EXTRA_GROUP = "video.pose.app.extra.CALL_GROUP"
    const val EXTRA_GENERATION = "video.pose.app.extra.CALL_GENERATION"

    const val ACTION_HANGUP = "video.pose.app.action.CALL_HANGUP"
    const val ACTION_MUTE = "video.pose.app.action.CALL_MUTE"
    const val ACTION_STOP_SHARE = "video.pose.app.action.CALL_STOP_SHARE"

    /** Carries the ringing call's id in [EXTRA_CALL]. */
    const val ACTION_RING = "video.pose.app.action.CALL_RING"

    /** The ringing notification's buttons. */
    const val ACTION_DECLINE = "video.pose.app.action.CALL_DECLINE"
    const val ACTION_JOIN = "video.pose.app.action.CALL_JOIN"

    /** The `/c/<token>/call` form; [SLUG] is the plain `/c/<name>` form. */
    private val LEGACY =
        Regex("""^(?i:https)://(?i:pose\.video)/c/([A-Za-z0-9_-]{8,128})/call/?(?:[?#].*)?$""")
    private val SLUG =
        Regex("""^(?i:https)://(?i:pose\.video)/c/([a-z0-9]{1,30}(?:-[a-z0-9]{1,30})*)/?(?:[?#].*)?$""")

    private val _pending = MutableStateFlow<PendingCallEntry?>(null)
    val pending: StateFlow<PendingCallEntry?> = _pending

    /** The call link carried by [url], or null. A slug longer than 30 characters is rejected. */
    fun linkOf(url: String?): PendingCallEntry.Link? {
        // A null url yields null; surrounding whitespace is trimmed before matching.
        val u = url?.trim() ?: return null
        // Each slug segment allows 30 characters, so "ab-cd" passes but two 15-character segments
        // joined by a hyphen (31) are rejected.
        val m = LEGACY.matchEntire(u) ?: SLUG.matchEntire(u)?.takeIf { it.groupValues[1].length <= 30 }
            ?: return null
        return PendingCallEntry.Link(m.groupValues[1])
    }

    /** Take a cold-start or warm intent. A recognized intent has its action
     * cleared so it is not handled again, and its entry becomes pending. */
    fun offer(intent: Intent?): Boolean {
        intent ?: return false
        val entry: PendingCallEntry = when (intent.action) {
            // A view intent whose URL is not a call link keeps its action and returns false.
            Intent.ACTION_VIEW -> linkOf(intent.dataString) ?: return false
            ACTION_OPEN -> PendingCallEntry.Open
            // A notification-tap join: call id, group and generation ride the extras.
            ACTION_JOIN -> PendingCallEntry.Join(
                intent.getStringExtra(EXTRA_CALL) ?: return false,
                intent.getStringExtra(EXTRA_GROUP) ?: "",
                intent.getLongExtra(EXTRA_GENERATION, 0),
            )
            ACTION_RING -> PendingCallEntry.Ring(
                intent.getStringExtra("video.pose.app.extra.CALL_ID") ?: return false,
            )
            else -> return false
        }
        // Reached only for recognized intents, so an unrecognized intent keeps its action.
        intent.action = null
        // Replaces any entry not yet consumed.
        _pending.value = entry
        return true
    }

    /** Drain the slot, but only if it still holds [entry], so a newer
     * offer is not cleared by an older consumer. */
    fun consume(entry: PendingCallEntry) {
        // compareAndSet compares with equals.
        _pending.compareAndSet(entry, null)
    }
}
