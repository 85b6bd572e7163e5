package video.pose.app.ui.album.player.comments

/** 单条语音的 UI 播放态。 */
enum class CommentPlayState { IDLE, LOADING, PLAYING, MISSING }
