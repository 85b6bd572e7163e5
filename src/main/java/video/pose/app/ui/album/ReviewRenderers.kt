/*
 * Supplies the player with one MediaCodec audio renderer and one MediaCodec video renderer in
 * place of the factory's default lists. The video renderer is an anonymous subclass that holds the
 * shared ReviewFrameGate. After the base class finishes a position reset or a disable, it calls
 * gate.rendererReset(), so the gate hears of every seek, join and teardown of the video track.
 * Both builders ignore extensionRendererMode.
 */
package video.pose.app.ui.album

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.util.ArrayList

// Renderers whose video renderer notifies the frame gate on every position reset and disable.
class ReviewRenderers(
    context: Context,
    private val gate: ReviewFrameGate,
) : DefaultRenderersFactory(context) {
    /**
     * Because extensionRendererMode is never read, extension audio decoders are not added even
     * when the factory's mode would allow them.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // Only the MediaCodec audio renderer; no extension renderers.
        out.add(
            MediaCodecAudioRenderer(
                context,
                codecAdapterFactory,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                audioSink,
                null,
            ),
        )
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // The builder copies each setting the factory passes in. The one added limit is
        // setMaxDroppedFramesToNotify(50), which caps how many dropped frames can build up before
        // the event listener is told about them.
        val builder = MediaCodecVideoRenderer.Builder(context)
            .setMediaCodecSelector(mediaCodecSelector)
            .setEnableDecoderFallback(enableDecoderFallback)
            .setEventHandler(eventHandler)
            .setEventListener(eventListener)
            .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
            .setMaxDroppedFramesToNotify(50)
        // A position reset tells the gate a new renderer epoch has begun.
        out.add(object : MediaCodecVideoRenderer(builder) {
            override fun onPositionReset(
                positionUs: Long,
                joining: Boolean,
                sampleStreamIsResetToKeyFrame: Boolean,
            ) {
                // The base reset runs first, so the gate is notified only after the renderer has
                // already moved to positionUs.
                super.onPositionReset(positionUs, joining, sampleStreamIsResetToKeyFrame)
                gate.rendererReset()
            }

            override fun onDisabled() {
                // Disabling resets the gate the same way as a position reset.
                super.onDisabled()
                // The gate is reset after the base disable, so a later re-enable starts with the
                // gate already cleared.
                gate.rendererReset()
            }
        })
    }
}
