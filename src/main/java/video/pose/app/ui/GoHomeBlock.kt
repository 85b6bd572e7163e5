/*
 * Builds a coroutine body that, once launched, shows the Home screen.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun goHomeBlock(
    screenDelegate: MutableState<Screen>,
): suspend CoroutineScope.() -> Unit = {
    screenDelegate.value = Screen.HOME
}
