/*
 * Wraps a player's video and audio renderers and its audio sink so that, after a replay's output
 * has been torn down, the fence can be sealed and any later output measured. Renderers installs
 * the wrappers when the player builds its renderers and sink. acknowledge seals only once every
 * tracked renderer is disabled, no wrapped teardown threw, and no sink holds unflushed audio.
 * After the seal, the wrapped renderers refuse to enable or render, while frame and handleBuffer
 * count whatever still arrives, and after reports those counts. Nothing unseals an instance.
 */
package video.pose.app.media.playback

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

// The elapsed clock is injectable; it defaults to SystemClock.elapsedRealtime.
class ReplayOutputFence(private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() }) {

  // Counts since the seal: frames seen, milliseconds from the seal to the last frame (-1 when
  // none), and audio buffers passed to a sink.
  data class After(val frames: Int, val lastFrameMs: Long, val audioBuffers: Int)

  /** When true, the wrapped renderers skip rendering. */
  @Volatile
  var stale: () -> Boolean = { false }

  // Holds every renderer returned from track, wrapped or not, so that acknowledge checks text and
  // metadata renderers too; outputs holds only the wrappers.
  private val renderers: CopyOnWriteArrayList<Renderer> = CopyOnWriteArrayList()
  private val outputs: CopyOnWriteArrayList<Output> = CopyOnWriteArrayList()
  private val sinks: CopyOnWriteArrayList<Sink> = CopyOnWriteArrayList()

  private val frames: AtomicInteger = AtomicInteger()
  private val buffers: AtomicInteger = AtomicInteger()

  @Volatile
  private var sealed: Boolean = false

  @Volatile
  private var sealedAtMs: Long = 0L

  @Volatile
  private var lastFrameAtMs: Long = 0L

  /** Wrap the video and audio renderers. */
  fun track(all: Array<Renderer>): Array<Renderer> {
    val wrapped: Array<Renderer> = Array(all.size) { index ->
      val renderer: Renderer = all[index]
      val output: Renderer = if (renderer.trackType == C.TRACK_TYPE_VIDEO || renderer.trackType == C.TRACK_TYPE_AUDIO) Output(renderer).also { tracked -> outputs += tracked } else renderer
      output
    }
    // Repeated calls add to the list and nothing is ever removed.
    renderers.addAll(wrapped)
    return wrapped
  }

  /** Wrap the audio sink so buffers after the seal are counted and unflushed audio is seen. */
  fun sink(inner: AudioSink): AudioSink = Sink(inner).also { sink -> sinks += sink }

  /** Count a frame; only counts once sealed. */
  fun frame() {
    // Frames before the seal are ignored, so after reports only output that leaked past it.
    if (!sealed) {
      return
    }
    frames.incrementAndGet()
    lastFrameAtMs = elapsedMs()
  }

  /**
   * Seals the fence when every renderer is disabled, none failed its teardown and no sink
   * holds unflushed audio; otherwise returns the reason it could not.
   */
  fun acknowledge(): String? {
    // Before track has run there is nothing to check, so sealing is refused.
    if (renderers.isEmpty()) {
      return "renderers_unknown"
    }
    if (renderers.any { renderer -> renderer.state != Renderer.STATE_DISABLED }) {
      return "renderer_enabled"
    }
    // failure is cleared on each enable, so only an error from the latest teardown blocks the
    // seal.
    if (outputs.any { output -> output.failure != null }) {
      return "teardown_failed"
    }
    if (sinks.any { sink -> sink.pending }) {
      return "audio_not_flushed"
    }
    // The timestamp is written before the volatile flag, so a thread that sees sealed also sees
    // sealedAtMs.
    sealedAtMs = elapsedMs()
    sealed = true
    return null
  }

  // Sealed at 1000 with frames at 1040 and 1100 gives frames 2 and lastFrameMs 100.
  fun after(): After = After(frames = frames.get(), lastFrameMs = if (frames.get() == 0) -1L else lastFrameAtMs - sealedAtMs, audioBuffers = buffers.get())

  private inner class Output(inner: Renderer) : ForwardingRenderer(inner) {

    @Volatile
    var failure: RuntimeException? = null

    override fun enable(configuration: RendererConfiguration, formats: Array<out Format>, stream: SampleStream, positionUs: Long, joining: Boolean, mayRenderStartOfStream: Boolean, startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId) {
      // After the seal this throws IllegalStateException into the player instead of starting
      // output again.
      if (sealed) {
        // Once the seal has been acknowledged, enabling a renderer is an error.
        error("replay_output_fenced")
      }
      failure = null
      super.enable(configuration, formats, stream, positionUs, joining, mayRenderStartOfStream, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
      if (sealed || stale()) {
        return
      }
      super.render(positionUs, elapsedRealtimeUs)
    }

    override fun disable() {
      try {
        super.disable()
      } catch (thrown: RuntimeException) {
        // The error is recorded for acknowledge and rethrown, so the player still sees it.
        failure = thrown
        throw thrown
      }
    }

    override fun reset() {
      try {
        super.reset()
      } catch (thrown: RuntimeException) {
        failure = thrown
        throw thrown
      }
    }
  }

  // Renderers factory that routes the created renderers and the audio sink through the fence.
  class Renderers(context: Context, private val fence: ReplayOutputFence) : DefaultRenderersFactory(context) {

    /**
     * The sink is wrapped only when the default factory builds one.
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink? = super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams)?.let { sink -> fence.sink(sink) }

    override fun createRenderers(eventHandler: Handler, videoRendererEventListener: VideoRendererEventListener, audioRendererEventListener: AudioRendererEventListener, textRendererOutput: TextOutput, metadataRendererOutput: MetadataOutput): Array<Renderer> = fence.track(super.createRenderers(eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput))
  }

  private inner class Sink(inner: AudioSink) : ForwardingAudioSink(inner) {

    @Volatile
    var pending: Boolean = false

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
      // Buffers are counted only after the seal, but every buffer marks the sink pending.
      if (sealed) {
        buffers.incrementAndGet()
      }
      // Any buffer handed in, accepted or not, marks the sink pending until a flush or reset.
      pending = true
      return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
    }

    override fun flush() {
      // If the inner flush throws, pending stays set and acknowledge keeps refusing.
      super.flush()
      pending = false
    }

    override fun reset() {
      super.reset()
      pending = false
    }
  }
}
