/*
 * Turns leaving selection into a no-argument handler that holds both selection states.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState

/** 退出选择模式（委托给 [leaveSelection]）。 */
private class LeaveSelectionAction(
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
) : () -> Unit {
    /**
     * Passes the flag and list states on without reading them.
     */
    override fun invoke() = leaveSelection(selecting, selected)
}
