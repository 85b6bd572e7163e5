package video.pose.app.ui

import video.pose.app.rider.RiderControl

/**
 * Predicate for [awaitBegin]'s view filter: the view allows Begin, the
 * press count differs from [presses], or the selected cameras differ
 * from [only].
 */
internal fun awaitBeginSeenFilter(
  view: RiderControl.View,
  presses: Long,
  only: Set<String>,
): Boolean = view.canBegin || view.presses != presses || view.selectedCameraIds != only
