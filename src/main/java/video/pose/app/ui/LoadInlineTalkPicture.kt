package video.pose.app.ui

import androidx.compose.ui.graphics.ImageBitmap

import video.pose.app.chat.ChatGraph

/** Loads an inline chat picture through the talk view model. */
internal suspend fun loadInlineTalkPicture(model: ChatGraph.TalkViewModel, url: String): ImageBitmap? =
    model.loadInlinePicture(url)
