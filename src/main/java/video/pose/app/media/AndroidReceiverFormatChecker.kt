/*
 * Probes the device's MediaCodec decoders for a list of video formats and one AAC configuration,
 * and turns the verdicts into a receiver capability declaration. `declare` splits the playback
 * catalog into batches of three and calls `check` for each batch. `check` claims the single
 * `owned` slot, runs the `NativeQuery` on a fresh daemon thread and waits for it within the
 * budget. `PlatformQuery` lets Media3 parse each codec string into MediaCodec profile and level
 * values, builds a `MediaFormat` from them and asks each enumerated decoder in turn whether it
 * accepts it. The `owned` slot and the `closed` flag are the only state that calls share.
 */
package video.pose.app.media

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Build
import androidx.media3.common.Format
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.nio.charset.CharacterCodingException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.crypto.Crypto
import video.pose.core.media.PlaybackCatalog
import video.pose.core.util.toHex
import video.pose.core.media.ReceiverCapabilities

/** Native Android MediaCodec preflight. A format counts as supported only when some decoder
 * positively accepts it: false, an exception or an incomplete answer is never support.
 * Only one native query runs at a time, on its own daemon thread, bounded by the processing
 * budget; otherwise every verdict is UNKNOWN. */
internal class AndroidReceiverFormatChecker(
  private val native: NativeQuery = PlatformQuery(),
) : ReceiverFormatChecker, AutoCloseable {
  /**
   * The worker passes the copied video list to an implementation, which must return one verdict
   * per video and an AAC verdict exactly when `aac` is non-null; any other shape is replaced by
   * all-UNKNOWN.
   */
  interface NativeQuery {
    @Throws(CharacterCodingException::class)
    fun check(
      videos: List<DecoderVideoQuery>,
      aac: PlaybackCatalog.Aac?,
    ): ReceiverCheckedFormats
  }

  /**
   * Holds the in-flight operation. Only the worker's `finally` clears it, not the timeout, so a
   * query that is still running after its caller gave up keeps blocking new queries until it
   * returns.
   */
  private val owned = AtomicReference<Owned?>(null)
  /**
   * Set by `close` and never reset.
   */
  private val closed = AtomicBoolean(false)

  /**
   * Stays true after a caller has timed out, for as long as the worker thread is still inside the
   * native query.
   */
  fun isNativeQueryOwned(): Boolean = owned.get() != null

  private class Owned(
    val answer: CompletableDeferred<ReceiverCheckedFormats> = CompletableDeferred(),
  )

  override suspend fun check(
    videos: List<DecoderVideoQuery>,
    aac: PlaybackCatalog.Aac?,
    processingBudgetMs: Long,
  ): ReceiverCheckedFormats {
    /**
     * For example, four videos or a budget of 0 throws IllegalArgumentException before any state
     * changes.
     */
    require(videos.size in 1..3 && processingBudgetMs in 1..5_000)
    /**
     * The snapshot keeps later changes to the caller's list from affecting the worker or the size
     * comparison it makes.
     */
    val exact = Collections.unmodifiableList(ArrayList(videos))
    val operation = Owned()
    /**
     * `compareAndSet` claims the slot only when it is empty, so a concurrent second call gets
     * UNKNOWN right away instead of waiting.
     */
    if (closed.get() || !owned.compareAndSet(null, operation)) {
      return unknown(exact, aac, "native-query-owned-or-closed")
    }
    /**
     * `close` can run between the first check and the claim, so the flag is read again and the
     * slot is released if it was set.
     */
    if (closed.get()) {
      owned.compareAndSet(operation, null)
      return unknown(exact, aac, "closed")
    }
    val worker = Thread({
      val result = try {
        native.check(exact, aac).also {
          // A mismatched answer throws here, and the catch below turns it into UNKNOWN.
          require(it.videoVerdicts.size == exact.size && (it.aacVerdict == null) == (aac == null))
        }
      } catch (_: Exception) {
        unknown(exact, aac, "native-query-failed")
      } finally {
        // The slot is released before the answer completes, so it is already free by the time an
        // awaiting caller resumes.
        owned.compareAndSet(operation, null)
      }
      // If the caller has already timed out, nothing awaits this result and it is dropped.
      operation.answer.complete(result)
    }, "pose-receiver-decoder-query")
    /**
     * As a daemon, a native query that hangs does not keep the JVM alive.
     */
    worker.isDaemon = true
    /**
     * If the thread cannot start, the slot is released so later calls are not locked out, and the
     * exception propagates.
     */
    try { worker.start() } catch (e: Exception) { owned.compareAndSet(operation, null); throw e }
    /**
     * The timeout cancels only the wait; the worker thread keeps running and still holds the slot.
     */
    return withTimeoutOrNull(processingBudgetMs) { operation.answer.await() }
      ?: unknown(exact, aac, "native-query-deadline")
  }

  /**
   * Stops only new queries; a worker that is already running still finishes and releases the slot.
   */
  override fun close() { closed.set(true) }

  /**
   * Has the same shape as a real answer: one UNKNOWN per video, plus an AAC verdict only when AAC
   * was asked about.
   */
  private fun unknown(
    videos: List<DecoderVideoQuery>,
    aac: PlaybackCatalog.Aac?,
    reason: String,
  ): ReceiverCheckedFormats = ReceiverCheckedFormats(
    videos.map { DecoderVerdict.UNKNOWN },
    if (aac == null) null else DecoderVerdict.UNKNOWN,
    "android-decoder/$reason",
  )

  /**
   * By default it enumerates decoders through Media3's MediaCodecUtil, with neither secure nor
   * tunneled decoders required.
   */
  class PlatformQuery(
    private val enumerate: (String) -> List<MediaCodecInfo> =
      { mime -> MediaCodecUtil.getDecoderInfos(mime, false, false) },
  ) : NativeQuery {
    @Throws(CharacterCodingException::class)
    override fun check(
      videos: List<DecoderVideoQuery>,
      aac: PlaybackCatalog.Aac?,
    ): ReceiverCheckedFormats {
      // Each video entry is judged on its own, so a failure on one entry makes only that entry
      // UNKNOWN.
      val video = videos.map { video ->
        query {
          // A codec string outside the accepted grammar yields UNKNOWN, not UNSUPPORTED.
          if (!exactVideoCodec(video.codecString, video.mime)) return@query DecoderVerdict.UNKNOWN
          val format = Format.Builder()
            .setSampleMimeType(video.mime).setCodecs(video.codecString)
            .setWidth(video.width).setHeight(video.height).setFrameRate(video.fps.toFloat())
            .setAverageBitrate(video.bitrateBps).build()
          // If Media3 cannot map the codec string to a profile and level that MediaCodec supports,
          // the verdict is UNKNOWN.
          val mcpl = CodecSpecificDataUtil.getMediaCodecProfileAndLevel(format)
            ?.takeIf { it.isSupportableByMediaCodec }
          if (mcpl == null) return@query DecoderVerdict.UNKNOWN
          val native = MediaFormat.createVideoFormat(video.mime, video.width, video.height).apply {
            setInteger(MediaFormat.KEY_PROFILE, mcpl.profile)
            setInteger(MediaFormat.KEY_LEVEL, mcpl.level)
            setFloat(MediaFormat.KEY_FRAME_RATE, video.fps.toFloat())
            setInteger(MediaFormat.KEY_BIT_RATE, video.bitrateBps)
            // Turning both features off means that a decoder whose capabilities require them fails
            // the checks below.
            setFeatureEnabled(CodecCapabilities.FEATURE_SecurePlayback, false)
            setFeatureEnabled(CodecCapabilities.FEATURE_TunneledPlayback, false)
          }
          // The lambda returns null when a decoder reports no capabilities or no profile levels,
          // which counts as an incomplete answer.
          enumerateResult(video.mime) { decoder ->
            val caps = decoder.capabilities ?: return@enumerateResult null
            val sizes = caps.videoCapabilities ?: return@enumerateResult null
            val levels = caps.profileLevels ?: return@enumerateResult null
            if (levels.isEmpty()) return@enumerateResult null
            // The tier is the fourth dot-separated field. For "hvc1.1.6.H120.90" that field is
            // "H120", so a high-tier level is required.
            val exactHevcTier = video.mime == MediaFormat.MIMETYPE_VIDEO_HEVC &&
              video.codecString.split('.').getOrNull(3)?.startsWith('H') == true
            // A decoder passes this test if it lists the same profile at a level equal to or above
            // the requested one, and at high tier when that is required.
            val hasProfileLevel = levels.any {
              it.profile == mcpl.profile && it.level >= mcpl.level &&
                (!exactHevcTier || isHevcHighTier(it.level))
            }
            hasProfileLevel &&
              !caps.isFeatureRequired(CodecCapabilities.FEATURE_SecurePlayback) &&
              !caps.isFeatureRequired(CodecCapabilities.FEATURE_TunneledPlayback) &&
              caps.isFormatSupported(native) &&
              sizes.areSizeAndRateSupported(video.width, video.height, video.fps.toDouble())
          }
        }
      }
      // A null `aac` leaves the audio verdict null.
      val audio = aac?.let { config ->
        query {
          // Only this single AAC configuration is probed; any other configuration is UNKNOWN.
          if (config.codecString != "mp4a.40.2" || config.sampleRateHz != 48_000 ||
            config.channelCount != 1 || config.bitrateBps != 128_000) return@query DecoderVerdict.UNKNOWN
          val format = Format.Builder()
            .setSampleMimeType(MediaFormat.MIMETYPE_AUDIO_AAC).setCodecs(config.codecString)
            .setSampleRate(config.sampleRateHz).setChannelCount(config.channelCount)
            .setAverageBitrate(config.bitrateBps).build()
          val mcpl = CodecSpecificDataUtil.getMediaCodecProfileAndLevel(format)
            ?.takeIf { it.isSupportableByMediaCodec }
          if (mcpl == null) return@query DecoderVerdict.UNKNOWN
          val native = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRateHz, config.channelCount,
          ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, mcpl.profile)
            setInteger(MediaFormat.KEY_PROFILE, mcpl.profile)
            setInteger(MediaFormat.KEY_BIT_RATE, config.bitrateBps)
            setFeatureEnabled(CodecCapabilities.FEATURE_SecurePlayback, false)
            setFeatureEnabled(CodecCapabilities.FEATURE_TunneledPlayback, false)
          }
          enumerateResult(MediaFormat.MIMETYPE_AUDIO_AAC) { decoder ->
            val caps = decoder.capabilities ?: return@enumerateResult null
            val audioCaps = caps.audioCapabilities ?: return@enumerateResult null
            val levels = caps.profileLevels ?: return@enumerateResult null
            if (levels.isEmpty()) return@enumerateResult null
            levels.any { it.profile == mcpl.profile } &&
              !caps.isFeatureRequired(CodecCapabilities.FEATURE_SecurePlayback) &&
              !caps.isFeatureRequired(CodecCapabilities.FEATURE_TunneledPlayback) &&
              caps.isFormatSupported(native) &&
              audioCaps.isSampleRateSupported(config.sampleRateHz) &&
              audioCaps.maxInputChannelCount >= config.channelCount &&
              audioCaps.bitrateRange.contains(config.bitrateBps)
          }
        }
      }
      // The detail string carries the SDK level and the SHA-256 hex of the build fingerprint.
      // Strict encoding can throw CharacterCodingException outside `query`; that escapes `check`,
      // and the worker's catch turns it into UNKNOWN.
      return ReceiverCheckedFormats(video, audio,
        "android-decoder/media3-1.11.1/sdk=${Build.VERSION.SDK_INT}/" +
        "build=${Crypto.sha256(Build.FINGERPRINT.encodeToByteArray(throwOnInvalidSequence = true)).toHex()}")
    }

    // Turns any exception from a per-format probe into UNKNOWN.
    private fun query(body: () -> DecoderVerdict): DecoderVerdict =
      try { body() } catch (_: Exception) { DecoderVerdict.UNKNOWN }

    /** High-tier HEVC level constants occupy the odd bit positions. */
    private fun isHevcHighTier(level: Int): Boolean =
      level and 0xaaaaaaaaL.toInt() != 0
    // The first decoder that answers true decides SUPPORTED. Answers of [false, null, false] give
    // UNKNOWN, [null, true] gives SUPPORTED and an empty list gives UNSUPPORTED. More than 128
    // decoders gives UNKNOWN.
    private fun enumerateResult(
      mime: String,
      accepts: (MediaCodecInfo) -> Boolean?,
    ): DecoderVerdict {
      val decoders = enumerate(mime)
      if (decoders.size > 128) return DecoderVerdict.UNKNOWN
      var incomplete = false
      decoders.forEach { decoder ->
        when (try { accepts(decoder) } catch (_: Exception) { null }) {
          true -> return DecoderVerdict.SUPPORTED
          null -> incomplete = true
          false -> Unit
        }
      }
      return if (incomplete) DecoderVerdict.UNKNOWN else DecoderVerdict.UNSUPPORTED
    }

    // For example, "avc1.64001F" matches, but "avc1.64001" has only five hex digits and does not;
    // "av01.0.08M.10" matches the AV1 pattern.
    internal fun exactVideoCodec(codec: String, mime: String): Boolean = when (mime) {
      MediaFormat.MIMETYPE_VIDEO_AVC ->
        Regex("(?:avc1|avc3)\\.[0-9a-fA-F]{6}").matches(codec)
      MediaFormat.MIMETYPE_VIDEO_HEVC ->
        Regex("(?:hvc1|hev1)\\.[0-9]+\\.[0-9a-fA-F]+\\.[LH][0-9]+(?:\\.[0-9a-fA-F]{2}){0,6}")
          .matches(codec)
      MediaFormat.MIMETYPE_VIDEO_AV1 ->
        Regex("av01\\.[0-2]\\.[0-9]{2}M\\.(?:08|10|12)").matches(codec)
      else -> false
    }
  }
}

/** Timeout passed to each [ReceiverFormatChecker.check] batch. */
internal const val MAX_REQUEST_MS = 5000L

/**
 * Builds the receiver's capability declaration by probing the catalog
 * entries in batches of three, plus AAC. Returns the declaration and
 * whether every verdict was a real answer: an UNKNOWN video verdict, or
 * an AAC verdict that is neither SUPPORTED nor UNSUPPORTED, marks the
 * result incomplete.
 */
suspend fun ReceiverFormatChecker.declare(
    buildFingerprint: String,
    appVersionCode: Long,
): Pair<ReceiverCapabilities, Boolean> {
    val supported = ArrayList<String>()
    // Stays null until some batch returns an AAC verdict; a later verdict overwrites an earlier
    // one.
    var aac: DecoderVerdict? = null
    var complete = true
    // Batches of three match the limit that `check` requires.
    for (chunk in PlaybackCatalog.entries.chunked(3)) {
        val verdicts = this.check(
            chunk.map { e ->
                DecoderVideoQuery(e.probeCodecString, e.codec.mime, e.width, e.height, e.fps, e.maxBitrateBps)
            },
            // Ask about AAC only until a batch has answered it as SUPPORTED or UNSUPPORTED.
            if (aac != DecoderVerdict.SUPPORTED && aac != DecoderVerdict.UNSUPPORTED) PlaybackCatalog.AAC else null,
            MAX_REQUEST_MS,
        )
        // A batch that was not asked about AAC returns a null verdict, which leaves the stored one
        // unchanged.
        verdicts.aacVerdict?.let { aac = it }
        // `zip` pairs each entry with the verdict at the same index; `check`'s shape rule keeps
        // the two lists the same length.
        chunk.zip(verdicts.videoVerdicts).forEach { (entry, verdict) ->
            if (verdict == DecoderVerdict.SUPPORTED) supported.add(entry.id)
            if (verdict == DecoderVerdict.UNKNOWN) complete = false
        }
    }
    // If no batch ever returned SUPPORTED or UNSUPPORTED for AAC, the declaration is marked
    // incomplete.
    if (aac != DecoderVerdict.SUPPORTED && aac != DecoderVerdict.UNSUPPORTED) complete = false
    return ReceiverCapabilities(
        1,
        // Sorted so the order is deterministic between runs.
        supported.sorted(),
        aac == DecoderVerdict.SUPPORTED,
        ReceiverCapabilities.fingerprint(buildFingerprint, appVersionCode),
    ) to complete
}
