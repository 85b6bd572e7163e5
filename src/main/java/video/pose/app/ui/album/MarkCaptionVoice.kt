package video.pose.app.ui.album

/** 图注的语音朗读状态：[playing] 表示是否正在播放，[onPlay] 为点按播放的回调。 */
data class MarkCaptionVoice(
    val playing: Boolean,
    val onPlay: () -> Unit,
)
