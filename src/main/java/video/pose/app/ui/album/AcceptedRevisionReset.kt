/*
 * When the accepted revision differs from the last one seen, records it as seen and clears both
 * the local align-edit flag and the aligning flag.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

private class AcceptedRevisionReset(
    private val acceptedRevision: Int,
    private val seenAcceptedRevisionDelegate: MutableState<Int>,
    private val localAlignEditDelegate: MutableState<Boolean>,
    private val aligningDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Repeat calls with an already seen revision change nothing.
        if (acceptedRevision != seenAcceptedRevisionDelegate.value) {
            seenAcceptedRevisionDelegate.value = acceptedRevision
            localAlignEditDelegate.value = false
            aligningDelegate.value = false
        }
    }
}
