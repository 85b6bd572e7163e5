/*
 * Captures the four angle-panel state holders and exposes them as a no-argument callback that
 * forwards them to openAnglePanel.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Callback that runs openAnglePanel with the captured screen state. */
internal class OpenAnglePanelAction(
    private val angleRevision: MutableIntState,
    private val angleFailure: MutableState<String?>,
    private val anglePreview: MutableState<Float>,
    private val anglePanel: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Positional arguments must stay in openAnglePanel's parameter order. The holders' current
     * values apply when this fires.
     */
    override fun invoke() = openAnglePanel(angleRevision, angleFailure, anglePreview, anglePanel)
}
