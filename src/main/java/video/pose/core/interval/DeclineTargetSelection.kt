/*
 * Supplies a target-selection callback that declines every selection.
 */
package video.pose.core.interval

import video.pose.core.target.TargetSelection

internal val declineTargetSelection: suspend (TargetSelection) -> Boolean = { false }
