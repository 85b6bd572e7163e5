package video.pose.app.ui.album.player.comments

import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover
import video.pose.app.album.VoiceoverTimeline

/**
 * 评论时刻 → 时间的映射，由 caller 提供。
 */
interface CommentPlacement {
    /** RunMark → 时间；null=不定位。 */
    fun markMs(mark: RunMark): Long?
    /** 线程时刻 → 时间；默认 null。 */
    fun momentMs(moment: ThreadMoment): Long? = null
    /** 语音播放用的 timeline；默认 null。 */
    fun voiceoverTimeline(voiceover: RunVoiceover): VoiceoverTimeline? = null
}
