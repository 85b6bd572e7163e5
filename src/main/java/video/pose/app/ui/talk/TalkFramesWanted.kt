/*
 * Feeds each frame's visible fraction of every keyed row into the dwell tracker and reports the
 * rows it returns as seen. While framesWanted is false, dwell and frame timing are reset and the
 * loop suspends until a snapshot flow sees it true.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import video.pose.app.ui.FrameAdmission
import video.pose.app.ui.talk.TalkFramesWanted.Companion.framesWanted

internal suspend fun talkSeenLoop(
  seen: TalkSeenDwell,
  listState: androidx.compose.foundation.lazy.LazyListState,
  unreadIds: State<Set<String>>,
  listCovered: State<Boolean>,
  frameAdmission: State<FrameAdmission?>,
  latestActions: State<TalkActions>,
) {
  var lastFrame = 0L
  while (true) {
    if (!framesWanted(seen, unreadIds, listCovered, frameAdmission, listState)) {
      lastFrame = 0L
      seen.reset()
      androidx.compose.runtime
        .snapshotFlow {
          framesWanted(seen, unreadIds, listCovered, frameAdmission, listState)
        }.first { it }
      continue
    }
    val frameNs = withFrameNanos { it }
    // The first frame after a start or reset only sets the baseline.
    if (lastFrame == 0L) {
      lastFrame = frameNs
      continue
    }
    // Clamped to 0..100 ms, so a 250 ms stall counts as 100 ms.
    val deltaMs = ((frameNs - lastFrame) / 1_000_000L).coerceIn(0L, 100L)
    lastFrame = frameNs
    val info = listState.layoutInfo
    val visible =
      info.visibleItemsInfo.mapNotNull { item ->
        val id = item.key as? String ?: return@mapNotNull null
        TalkSeenDwell.VisibleRow(
          id,
          visibleFraction(
            itemOffset = item.offset,
            itemSize = item.size,
            viewportStart = info.viewportStartOffset,
            viewportEnd = info.viewportEndOffset,
          ),
        )
      }
    // Rechecked after layout so a frame that became covered resets dwell instead of counting.
    if (listCovered.value || frameAdmission.value?.allows() == false) {
      lastFrame = 0L
      seen.reset()
      continue
    }
    val ids = seen.frame(deltaMs, unreadIds.value, visible)
    if (ids.isNotEmpty()) latestActions.value.onRowsSeen(ids)
  }
}
