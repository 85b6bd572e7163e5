/*
 * Captures the navigation-related states so that going to an id can be passed around as a (String)
 * -> Unit callback.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState

/** 跳转到给定 id（委托给 [go]）。 */
private class GoAction(
    private val pendingRenameFolder: MutableState<Pair<String, String>?>,
    private val folderId: MutableState<String>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val renaming: MutableState<String?>,
) : (String) -> Unit {
    /**
     * All five states are forwarded unchanged, in declaration order, followed by the id.
     */
    override fun invoke(id: String) =
        go(pendingRenameFolder, folderId, selecting, selected, renaming, id)
}
