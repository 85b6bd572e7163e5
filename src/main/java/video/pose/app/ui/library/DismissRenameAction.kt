/*
 * Invoked as a plain function, it sets the shared renaming state back to null.
 */
package video.pose.app.ui.library

import androidx.compose.runtime.MutableState

/** 清空 [renaming]。 */
private class DismissRenameAction(
    private val renaming: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = null
    }
}
