package video.pose.app.ui.media

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the url of an incoming ACTION_SEND text share until it is consumed.
 */
object LinkShareRequests {

    /**
     * Holds only one url, so a newer share overwrites any url not yet consumed.
     */
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending

    /** Offer a new incoming intent. Returns true when a url was found and stored. */
    fun offer(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_SEND) return false
        // A missing type fails too, since null is not equal to true.
        if (intent.type?.startsWith("text/") != true) return false
        val raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val url = LinkImportWire.firstUrl(raw) ?: return false
        _pending.value = url
        return true
    }

    /** Clear the pending url. */
    fun consume() { _pending.value = null }
}
