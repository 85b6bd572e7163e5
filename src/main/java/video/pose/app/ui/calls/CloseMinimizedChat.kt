package video.pose.app.ui.calls

import video.pose.app.calls.CallSession

/** Closes the chat when the call is minimized. */
private fun closeMinimizedChat(
    session: CallSession,
    chat: CallChat,
) {
    // This only ever closes the chat; when the call is not minimized, the chat stays as it is.
    if (session.minimized) chat.open = false
}
