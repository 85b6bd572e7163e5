package video.pose.app.ui.talk

import androidx.compose.ui.graphics.ImageBitmap
import video.pose.app.chat.ChatEnvelope

/**
 * How a quoted message resolves.
 */
data class TalkQuoteEnv(
    /** The message a quote's id names; null when it is not known. */
    val original: (String) -> TalkRow? = { null },
    /** Whether the call event for the id is shown. */
    val callShown: (String) -> Boolean = { false },
    /** Whether the quoted source for the id is ready. */
    val ready: (String) -> Boolean = { false },
    /** Loads the source's thumbnail; null when there is none. */
    val load: suspend (sha256: String) -> ImageBitmap? = { null },
    /** Called when the user jumps to a quote's source. */
    val onJump: (ChatEnvelope.Quote) -> Unit = {},
)
