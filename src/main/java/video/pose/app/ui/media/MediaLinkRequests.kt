package video.pose.app.ui.media

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holder for a pending shared media link. Callers [offer] an incoming VIEW intent;
 * [MediaLinkEffect] [consume]s it and opens the surface. The held value is whether
 * the link opens the public list.
 */
object MediaLinkRequests {

    /**
     * Null means nothing pending; true or false is a pending link's public flag.
     */
    private val _pending = MutableStateFlow<Boolean?>(null)

    /** The held link, or null when none is pending. */
    val pending: StateFlow<Boolean?> = _pending

    /** Mark a media link pending. Returns false when [intent] is not a media link. */
    fun offer(intent: Intent?): Boolean {
        val inPublic = MediaLinks.publicOf(intent) ?: return false
        // A later offer replaces one not yet consumed.
        _pending.value = inPublic
        return true
    }

    /** Remove the pending link, but only while it is still [value]. */
    fun consume(value: Boolean) {
        // Clears only a matching value, so a link since offered with the other flag survives.
        _pending.compareAndSet(value, null)
    }
}
