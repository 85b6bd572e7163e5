package video.pose.app.album.archive

import video.pose.app.backup.FrameContent
import video.pose.app.backup.ReviewMarkContent
import video.pose.app.backup.RunTrimContent
import video.pose.app.backup.VoiceoverContent

/** One playback snapshot of an archived media ref. */
data class ArchivePlayback(
    val ref: ArchiveMediaRef,
    val files: List<ArchivePlaybackFile>,
    val frame: FrameContent?,
    val trim: RunTrimContent?,
    val marks: List<ReviewMarkContent>,
    val voiceovers: List<VoiceoverContent>,
)
