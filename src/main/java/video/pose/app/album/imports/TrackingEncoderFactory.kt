/*
 * Wraps another encoder factory so that each encoder creation and release is reported to the
 * export events. Both needsEncoding methods return true, so Media3 re-encodes audio and video
 * instead of copying streams. Creation reports a start, then either a failure (the error is
 * rethrown) or a video or audio creation. The returned codec forwards every call to the real
 * encoder except release, which reports a release or a release failure.
 */
package video.pose.app.album.imports

import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.transformer.Codec
import androidx.media3.transformer.Codec.EncoderFactory

/** 包装委托 [EncoderFactory] 并上报编码器实例生命周期。 */
class TrackingEncoderFactory(private val delegate: EncoderFactory, private val events: ImportTranscoder.ExportEvents) : EncoderFactory {
    override fun audioNeedsEncoding(): Boolean = true
    override fun videoNeedsEncoding(): Boolean = true
    override fun createForVideoEncoding(inputFormat: Format, logSessionId: LogSessionId?): Codec =
        track(video = true) { delegate.createForVideoEncoding(inputFormat, logSessionId) }
    override fun createForAudioEncoding(inputFormat: Format, logSessionId: LogSessionId?): Codec =
        track(video = false) { delegate.createForAudioEncoding(inputFormat, logSessionId) }

    /**
     * The order is fixed: started first, then exactly one of failed or video/audio created. A
     * creation failure never reaches the created events.
     */
    private fun track(video: Boolean, create: () -> Codec): Codec {
        events.encoderCreationStarted()
        val encoder = try {
            create()
        } catch (failure: Throwable) {
            events.encoderCreationFailed()
            throw failure
        }
        if (video) events.videoEncoderCreated() else events.audioEncoderCreated()
        // Kotlin `by` delegation keeps all Codec behaviour of the real encoder. The released event
        // fires only after encoder.release returns normally, and a throwing release reports the
        // failure and still propagates it.
        return object : Codec by encoder {
            override fun release() {
                try {
                    encoder.release()
                    events.encoderReleased()
                } catch (failure: Throwable) {
                    events.encoderReleaseFailed()
                    throw failure
                }
            }
        }
    }
}
