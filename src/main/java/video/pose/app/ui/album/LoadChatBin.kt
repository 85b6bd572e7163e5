package video.pose.app.ui.album

import video.pose.app.chat.ChatBinSource

/** Loads the chat bin, if there is one. */
internal suspend fun loadChatBin(chatBin: ChatBinSource?) {
    // With no source this does nothing.
    chatBin?.load()
}
