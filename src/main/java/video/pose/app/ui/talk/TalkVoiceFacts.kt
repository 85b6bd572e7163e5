package video.pose.app.ui.talk

/** 语音相关的实时状态：是否在播、是否正在播放、是否中途加入。 */
data class TalkVoiceFacts(
    val live: Boolean,
    val playing: Boolean,
    val joinedMid: Boolean,
)
