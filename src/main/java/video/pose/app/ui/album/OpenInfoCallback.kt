/*
 * Captures five state holders so openInfo can be passed as a no-argument callback; each call
 * receives the same holders with their current contents.
 */
package video.pose.app.ui.album

import androidx.media3.common.Player

private class OpenInfoCallback(
    private val reviewError: androidx.compose.runtime.MutableState<String?>,
    private val more: androidx.compose.runtime.MutableState<Boolean>,
    private val info: androidx.compose.runtime.MutableState<Boolean>,
    private val wantPlay: androidx.compose.runtime.MutableState<Boolean>,
    private val player: androidx.compose.runtime.MutableState<Player?>,
) : () -> Unit {
    override fun invoke() = openInfo(reviewError, more, info, wantPlay, player)
}
