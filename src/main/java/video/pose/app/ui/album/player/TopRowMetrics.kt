/*
 * Bundles two Dp sizes, chip and pillMin, into one value.
 */
package video.pose.app.ui.album.player

import androidx.compose.ui.unit.Dp

class TopRowMetrics(
  val chip: Dp,
  val pillMin: Dp,
)
