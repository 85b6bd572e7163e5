/*
 * Copies the local aligning flag into the compare controller's aligning state on each call.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

import video.pose.app.ui.album.compare.CompareGroupController

internal class AligningSync(
    private val controller: CompareGroupController,
    private val aligningDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        controller.aligning.value = aligningDelegate.value
    }
}
