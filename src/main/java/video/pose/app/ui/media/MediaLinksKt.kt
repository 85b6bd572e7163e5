@file:JvmName("MediaLinksKt")

package video.pose.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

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
