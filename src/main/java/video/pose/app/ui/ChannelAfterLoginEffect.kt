/*
 * Resets the create-channel-after-login flag when the user is neither logged in nor on the Login
 * screen.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

private suspend fun channelAfterLoginEffect(
    loggedIn: Boolean,
    screen: MutableState<Screen>,
    createChannelAfterLogin: MutableState<Boolean>,
) {
    if (screen.value != Screen.LOGIN && !loggedIn) {
        createChannelAfterLogin.value = false
    }
}
