package video.pose.app.backup

import kotlinx.serialization.Serializable

/** Counts of what a backup contains. */
@Serializable
data class BackupCounts(
    val clips: Int = 0,
    val angles: Int = 0,
    val marks: Int = 0,
    val cues: Int = 0,
    val voiceovers: Int = 0,
    val talkMessages: Int = 0,
    val talkKeys: Int = 0,
    val pendingTexts: Int = 0,
    val pendingVoices: Int = 0,
    val pendingReviewVoiceovers: Int = 0,
    val pendingImports: Int = 0,
    val pendingDemos: Int = 0,
    val demos: Int = 0,
    val transcripts: Int = 0,
    val mediaFiles: Int = 0,
    val mediaBytes: Long = 0,
    val mediaExcluded: Int = 0,
    val remoteOnly: Int = 0,
    val pendingBytes: Long = 0,
)
