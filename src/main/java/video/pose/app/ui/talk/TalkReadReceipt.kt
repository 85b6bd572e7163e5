/*
 * Frames are wanted only while the dwell tracker wants the unread ids, the list is uncovered,
 * admission is absent or allows, and the list can still scroll forward.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import video.pose.app.ui.FrameAdmission

internal class TalkFramesWanted {
  companion object {
    fun framesWanted(
      seen: TalkSeenDwell,
      unreadIds: State<Set<String>>,
      listCovered: State<Boolean>,
      frameAdmission: State<FrameAdmission?>,
      listState: LazyListState,
    ): Boolean =
      seen.wanted(unreadIds.value) &&
        !listCovered.value &&
        frameAdmission.value?.allows() != false &&
        listState.canScrollForward
  }
}
