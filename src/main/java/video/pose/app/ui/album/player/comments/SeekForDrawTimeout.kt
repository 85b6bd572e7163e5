package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits out the draw-seek grace; if no newer draw seek has started meanwhile, reports the timeout.
 */
internal class SeekForDrawTimeout(private val gen: Int, private val controller: ComposerController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(DRAW_SEEK_TIMEOUT_MS)
        // A differing drawSeekGen means a newer seek owns the timeout, so this stale timer does
        // nothing.
        if (gen == controller.drawSeekGen) controller.drawSeekTimedOut()
    }
}
