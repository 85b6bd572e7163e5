package video.pose.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in covers EncodeDefault; runId and maxDurationMs have no defaults, so decoding fails
 * when either is absent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StartRunPayload(
    val runId: String,
    val startAtRiderTime: Long? = null,
    val startAtCameraTime: Long? = null,
    val maxDurationMs: Long,
    val preset: RecordingPreset? = null,
    val preRollSeconds: Int = 0,
    /** Countdown in ms until the run starts. */
    val startInMs: Long? = null,
    /** If true, the run is only armed; only written when set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val arm: Boolean = false
)
