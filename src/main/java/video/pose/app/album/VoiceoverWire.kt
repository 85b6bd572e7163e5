package video.pose.app.album

/**
 * Mark-voiceover wire shape. [timeline] is the mini-DSL text; [caption] is the
 * optional one-line note shipped with the clip.
 */
data class VoiceoverWire(
    val key: VoiceoverKey,
    val creator: String,
    val cameraId: String,
    val durationMs: Long,
    val audioBytes: Long,
    val audioSha256: String,
    val audioParts: Int,
    val deleted: Boolean,
    val seq: Long,
    val timeline: String? = null,
    val face: VoiceoverFace? = null,
    val caption: String? = null,
    val captionRevision: Long = 0,
    val presentationKind: String? = null,
)
