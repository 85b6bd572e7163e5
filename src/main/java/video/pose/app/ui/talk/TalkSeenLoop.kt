/*
 * Reports the newest sequence number as read once the list has reached its end and stayed
 * uncovered for the dwell time.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import video.pose.app.ui.FrameAdmission

internal suspend fun talkReadReceipt(
  seenDwellMs: Long,
  newestSeq: Long,
  listState: LazyListState,
  listCovered: State<Boolean>,
  frameAdmission: State<FrameAdmission?>,
  actions: State<TalkActions>,
) {
  // Wait until the list is uncovered, admitted and scrolled to the end.
  snapshotFlow {
    !listCovered.value &&
      frameAdmission.value?.allows() != false &&
      !listState.canScrollForward
  }.first { it }
  // Cover and admission are rechecked after the dwell because either may have changed meanwhile;
  // the scroll position is not rechecked.
  delay(seenDwellMs)
  if (!listCovered.value && frameAdmission.value?.allows() != false) {
    actions.value.reportRead(newestSeq)
  }
}
