/*
 * Stores four screen states and, when invoked, calls openAnglePanel with them in the same order.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Second callback that runs openAnglePanel with the captured screen state. */
internal class OpenAnglePanelActionAlt(
    private val angleRevision: MutableIntState,
    private val angleFailure: MutableState<String?>,
    private val anglePreview: MutableState<Float>,
    private val anglePanel: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The states are passed as holders, so openAnglePanel can write them directly.
     */
    override fun invoke() = openAnglePanel(angleRevision, angleFailure, anglePreview, anglePanel)
}
