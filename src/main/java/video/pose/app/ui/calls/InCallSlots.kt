package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every slot defaults to null, 0.dp or false, so callers set only what they use. Tap toggling
 * needs only chromeAutoHide, while timed hiding also needs fullBleed.
 */
class InCallSlots(
  // The viewing stage, as a composable lambda.
  val stage: (@Composable (Modifier) -> Unit)? = null,
  // The watchdisc painter.
  val watchDisc: (@Composable (Dp) -> Unit)? = null,
  val stageBottomChrome: Dp = 0.dp,
  // The "me" disc painter.
  val cameraDisc: (@Composable (Dp) -> Unit)? = null,
  val slow: Boolean = false,
  val banners: (@Composable () -> Unit)? = null,
  val immersive: Boolean = false,
  // Edge-to-edge stage; together with chromeAutoHide it lets the chrome hide after a delay.
  val fullBleed: Boolean = false,
  // Auto-hide the chrome after a delay, and let a tap toggle it.
  val chromeAutoHide: Boolean = false,
  // The overlay panel, as a composable lambda.
  val overlay: (@Composable () -> Unit)? = null,
)
