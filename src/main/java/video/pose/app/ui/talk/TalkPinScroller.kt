/*
 * Applies one pin step per emitted (height, atEnd) pair: chatListPinStep gets the current pin and
 * the initial-scroll flag, the returned pin replaces the shared ref, and a positive returned
 * amount scrolls the list by that many pixels.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TalkPinScroller(
  private val pin: Ref.ObjectRef<ChatListPin>,
  private val ui: ConversationUiState,
  private val scope: CoroutineScope,
  private val listState: LazyListState,
) : FlowCollector<Pair<Int, Boolean>> {
  override suspend fun emit(value: Pair<Int, Boolean>) {
    val (height, atEnd) = value
    val (nextPin, scrollBy) =
      chatListPinStep(
        pin = pin.element,
        height = height,
        atEnd = atEnd,
        didInitialScroll = ui.didInitialScroll,
      )
    pin.element = nextPin
    if (scrollBy > 0) {
      // A failed scroll is ignored; the pin is already updated.
      scope.runCatching { listState.scrollBy(scrollBy.toFloat()) }
    }
  }
}
