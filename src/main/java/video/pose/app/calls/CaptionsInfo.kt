package video.pose.app.calls

import kotlinx.serialization.Serializable

/** Captions state of a call. */
@Serializable
data class CaptionsInfo(
    val status: String = "off",
    val botUid: Long? = null,
    val relay: String? = null,
    val transcript: TranscriptCursor = TranscriptCursor(),
    /** This device's own save-captions preference. */
    val save: Boolean = false,
)
