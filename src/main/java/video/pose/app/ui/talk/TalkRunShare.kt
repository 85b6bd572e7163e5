package video.pose.app.ui.talk

import video.pose.app.chat.ChatComposer
import video.pose.app.chat.ChatEnvelope

/**
 * A run being forwarded: the run ref plus, when there is one, its thumbnail.
 */
data class TalkRunShare(val ref: ChatEnvelope.Run, val thumb: ChatComposer.PreparedPicture? = null)
