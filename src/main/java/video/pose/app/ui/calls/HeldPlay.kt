package video.pose.app.ui.calls

import androidx.compose.runtime.compositionLocalOf

/** Rendering control for one held Play-all row. */
data class HeldPlay(val pct: Int?, val armed: Boolean, val interactive: Boolean)

/** The held play the transport's play button shows; null when nothing is held. */
val LocalHeldPlay = compositionLocalOf<HeldPlay?> { null }
