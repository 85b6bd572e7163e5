package video.pose.app.ui.media

import android.content.Intent
import kotlin.text.Regex
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Resolves a shared media link to the list it opens. */
object MediaLinks {

    // Captures the surface and the optional tail (leading slash included); a query or
    // fragment is dropped before the tail is judged.
    private val URL = Regex("^(?i:https)://(?i:app\\.example)/(media|review|demos)(/[^?#]*)?(?:[?#].*)?$")

    /**
     * True when this link opens the public list, false when it opens another list,
     * null when it is not a matching link at all.
     *
     * `/demos` is always public; `/media` is public only for `/media/public` and paths
     * below it. The host is matched case-insensitively.
     */
    fun publicOf(url: String?): Boolean? {
        // Surrounding whitespace is ignored; a null or non-matching link gives null.
        val match = url?.trim()?.let { URL.matchEntire(it) } ?: return null
        // An absent tail gives "" and trailing slashes drop, so "/media/public/" becomes "/public"
        // (true), while "/media/publicity" gives false.
        val tail = match.groupValues[2].trimEnd('/')
        return when (match.groupValues[1].lowercase()) {
            "demos" -> true
            "media" -> tail == "/public" || tail.startsWith("/public/")
            else -> false
        }
    }

    /** As [publicOf], for an intent: only a VIEW action carries a link. */
    fun publicOf(intent: Intent?): Boolean? =
        if (intent?.action == Intent.ACTION_VIEW) publicOf(intent.dataString) else null
}

/**
 * Opens the media surface a pending shared link names. Nothing happens while [waits]
 * is true or [blocked] returns true; otherwise the link is consumed, the public flag
 * is applied and [open] is called.
 */
@Composable
fun MediaLinkEffect(waits: Boolean, blocked: () -> Boolean, open: () -> Unit) {
    val link by MediaLinkRequests.pending.collectAsStateWithLifecycle()
    // Reruns only when the link or waits changes; a later change in blocked() alone does not
    // retry.
    LaunchedEffect(link, waits) {
        val inPublic = link ?: return@LaunchedEffect
        if (waits || blocked()) return@LaunchedEffect
        // Consumes the value read here, so a link with the other flag offered since stays pending.
        MediaLinkRequests.consume(inPublic)
        MediaNav.inPublic = inPublic
        open()
    }
}
