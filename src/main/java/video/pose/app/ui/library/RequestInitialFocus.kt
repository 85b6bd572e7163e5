/*
 * Gives a coroutine-based effect a suspend entry point for requesting focus.
 */
package video.pose.app.ui.library

import androidx.compose.ui.focus.FocusRequester

/** 在协程中向 [focus] 请求焦点。 */
private suspend fun requestInitialFocus(focus: FocusRequester) {
    focus.requestFocus()
}
