/*
 * Describes a video recording's size, frame rate, bitrate and codec, defaulting to 1920x1080 at 30
 * fps and 12,000,000 bps; the file-level opt-in enables EncodeDefault, which leaves codec out of
 * encoded output whenever it equals H264.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package video.pose.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
data class RecordingPreset(
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val bitrateBps: Int = 12_000_000,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val codec: VideoCodec = VideoCodec.H264,
) {
    companion object {
        val DEFAULT = RecordingPreset()
    }
}
