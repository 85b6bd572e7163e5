/*
 * Declares how a source builds its initialization data from its first encoded sample. Video needs
 * the codec family, format, frame size, rate, rotation and first sample timing, while audio needs
 * only format, time and bytes. Both may throw MuxerException.
 */
package video.pose.app.media

import androidx.media3.muxer.MuxerException

import video.pose.core.media.InitResult
import video.pose.core.media.VideoCodecFamily

/** Source-specific init construction. */
internal interface InitBuilder {
    @Throws(MuxerException::class)
    fun videoInit(
        codec: VideoCodecFamily,
        format: CodecOutputFormat,
        width: Int,
        height: Int,
        fps: Int,
        rotationDegrees: Int,
        firstPtsUs: Long,
        firstSample: ByteArray,
        firstSync: Boolean,
    ): InitResult

    @Throws(MuxerException::class)
    fun audioInit(format: CodecOutputFormat, firstPtsUs: Long, firstSample: ByteArray): InitResult
}
