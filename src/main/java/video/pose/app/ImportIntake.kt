package video.pose.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Holds content:// URIs of video or audio payloads handed to the app until they are claimed.
 */
public class ImportIntake(private val context: Context) {
    private val _pending = MutableStateFlow<List<Uri>>(emptyList())
    public val pending: StateFlow<List<Uri>> = _pending.asStateFlow()

    // Destination (channel, folder) recorded per URI by [defer]; consumed on first lookup.
    private val destinations = ConcurrentHashMap<Uri, Pair<String?, String?>>()

    // Only content URIs are admitted; an unknown type is admitted, a known one only if video or audio.
    public fun offer(uris: List<Uri>) {
        // Non-content schemes are dropped; if getType throws or returns null, the URI is still
        // admitted.
        val admitted = uris.filter { uri ->
            uri.scheme == ContentResolver.SCHEME_CONTENT &&
                runCatching { context.contentResolver.getType(uri) }
                    .getOrNull()
                    ?.let { mime -> mime.startsWith("video/") || mime.startsWith("audio/") }
                    ?: true
        }
        // distinct keeps the first occurrence, so re-offered URIs keep their place; nothing is
        // emitted when none pass.
        if (admitted.isNotEmpty()) _pending.update { (it + admitted).distinct() }
    }

    // Like [offer], but first records where each payload must land.
    public fun defer(uris: List<Uri>, channel: String?, folder: String?) {
        // putIfAbsent keeps the first recorded destination when the same URI is deferred again.
        uris.forEach { destinations.putIfAbsent(it, channel to folder) }
        offer(uris)
    }

    /**
     * Removal makes this one-shot: a second lookup, or one for a URI never deferred, returns null.
     */
    public fun destination(uri: Uri): Pair<String?, String?>? = destinations.remove(uri)

    /**
     * Hands over everything pending and empties the list; a second call returns empty until more
     * is offered.
     */
    public fun claim(): List<Uri> {
        return _pending.getAndUpdate { emptyList() }
    }
}
