/*
 * Waits until the pane's fenced flow first emits true, then posts a failure on the main looper
 * unless the pane's generation is stale or the controller is released by then.
 */
package video.pose.app.ui.album.compare

import android.os.Handler
import kotlinx.coroutines.flow.first

internal suspend fun CompareGroupController.checkPaneCopy(pane: CompareGroupController.PaneState) {

    pane.pane.playable.fenced.first(panePredicate)

    val viaMain = Handler(context.mainLooper)

    viaMain.post {

        // 过期的 generation 或已释放：不再报错
        if (pane.generation != generation || released) return@post

        fail("a pane's copy may no longer be shown")

    }

}
