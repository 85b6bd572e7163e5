package video.pose.app.ui

import androidx.compose.ui.graphics.ImageBitmap

import video.pose.app.chat.ChatGraph

/** Loads a chat picture through the talk view model. */
internal suspend fun loadTalkPicture(model: ChatGraph.TalkViewModel, url: String): ImageBitmap? =
    model.loadPicture(url)
