package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenAnglePanelAction(
    private val angleRevision: MutableIntState,
    private val angleFailure: MutableState<String?>,
    private val anglePreview: MutableState<Float?>,
    private val anglePanel: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to openAnglePanel with the four held states, so callers can pass a plain () ->
     * Unit.
     */
    override fun invoke() {
        openAnglePanel(angleRevision, angleFailure, anglePreview, anglePanel)
    }
}
