/*
 * Wraps a codec as a TalkEncoder: encode feeds PCM through a TalkCodecPump, with timestamps taken
 * from a running sample count, and finish queues end-of-stream and drains until a two-second
 * deadline. Every output packet passes the profile's samples-per-AU check before reaching the
 * caller's drain. The pre-skip comes from the first csd handed to configured, either by the pump
 * or by open.
 */
package video.pose.app.chat

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import java.io.IOException

/**
 * Encodes mic PCM into Opus packets through a MediaCodec, taking the pre-skip from the codec's
 * configured `csd-0`.
 */
internal class MediaCodecOpusEncoder(
  private val codec: TalkCodec,
  private val profile: TalkProfile,
  private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : TalkEncoder {
  private val pump = TalkCodecPump(codec, clock, config = ::configured)
  private var frames = 0L

  // The codec's own delay (csd-0's pre-skip field), not the profile's.
  @Volatile private var preSkip: Int? = null
  override val preSkipSamples: Int? get() = preSkip

  internal fun configured(csd: ByteArray) {
    // Only the first csd counts; later ones are ignored.
    if (preSkip == null) preSkip = TalkOpus.preSkipOf(csd)
  }

  override fun encode(pcm: ByteArray, offset: Int, size: Int, drain: (packet: ByteArray) -> Unit) {
    if (size <= 0) return
    // The timestamp is the samples fed so far converted to microseconds, so it must be read before
    // frames advances.
    pump.feed(pcm, offset, size, ptsUs = frames * 1_000_000 / TalkOpus.SAMPLE_RATE, 0, checked(drain))
    // Two bytes per sample, matching the single-channel 16-bit format.
    frames += size / 2
  }

  override fun finish(drain: (packet: ByteArray) -> Unit) {
    val checked = checked(drain)
    val deadline = clock() + FINISH_TIMEOUT_MS
    var eosQueued = false
    // Retries until an input buffer accepts the empty end-of-stream buffer or the deadline passes.
    while (!eosQueued && clock() < deadline) eosQueued = pump.feedUntil(
      deadline, EMPTY, 0, size = 0,
      ptsUs = frames * 1_000_000 / TalkOpus.SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM, checked,
    )
    // Polls with a 10,000 timeout per pass, returning as soon as drainReady reports true.
    while (clock() < deadline) if (pump.drainReady(checked, 10_000L)) return
    error("Opus drain timed out")
  }

  override fun close() = codec.close()

  /**
   * Rejects any packet whose sample count differs from the profile's AU size.
   */
  private fun checked(drain: (ByteArray) -> Unit): (ByteArray) -> Unit = { packet ->
    val samples = TalkOpus.packetSamples(packet)
    check(samples == profile.samplesPerAu) {
      "Opus packet of ${samples ?: "unknown"} samples, not ${profile.samplesPerAu}"
    }
    drain(packet)
  }

  companion object {
    private const val FINISH_TIMEOUT_MS = 2_000L
    private val EMPTY = ByteArray(0)

    fun format(profile: TalkProfile) =
      MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, TalkOpus.SAMPLE_RATE, 1)
        .apply { setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096) }

    @Throws(IOException::class)
    fun open(profile: TalkProfile, name: String): TalkEncoder {
      val codec = MediaCodec.createByCodecName(name)
      try {
        codec.configure(format(profile), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
      } catch (t: Throwable) {
        // A failed release is swallowed so the original error is rethrown.
        runCatching { codec.release() }
        throw t
      }
      val adapter = MediaCodecTalkCodec(codec)
      // Hands any csd the started codec has already produced to configured.
      return MediaCodecOpusEncoder(adapter, profile).also { e -> for (csd in adapter.outputCsd()) e.configured(csd) }
    }
  }
}
