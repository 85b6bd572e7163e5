package video.pose.app.ui.talk

import androidx.compose.foundation.pager.PagerState

/** Animated paging for the picture viewer: scrolls [pager] to [target]. */
internal suspend fun animateToPage(pager: PagerState, target: Int) {
    // Suspends until the animation ends or is cancelled.
    pager.animateScrollToPage(target)
}
