/*
 * Pushes one input frame at a time into a TalkCodec and pulls every ready output. Frames go to the
 * caller's drain callback and codec-config data to config. feed wraps feedUntil with a deadline of
 * now plus operationTimeoutMs and throws if nothing was queued. feedUntil alternates between input
 * dequeues and short output drains. drainReady loops on dequeueOutput until TryAgain or end of
 * stream, and every output buffer goes back to the codec before the callbacks run.
 */
package video.pose.app.chat

import android.os.SystemClock
import java.nio.ByteBuffer

/**
 * 同期 feed/drain の codec 汲み出しループ. output format が変わるたびに期待形式と照合する.
 */
internal class TalkCodecPump(
    private val codec: TalkCodec,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val operationTimeoutMs: Long = 1_000L,
    private val expectedFormat: AudioCodecFormat? = AudioCodecFormat(48_000, 1, TalkCodec.ENCODING_PCM_16BIT),
    /**
     * codec-config(csd)の公開先.
     * 未指定=csd を捨てる.
     */
    private val config: ((ByteArray) -> Unit)? = null,
) {
    // Set by the first FLAG_END_OF_STREAM output and never reset, so afterwards drainReady answers
    // true and feedUntil stops early.
    private var eosSeen = false

    /** EOS出力を確認済み. */
    val endOfStream: Boolean get() = eosSeen

    /**
     * 1フレームを投入して汲める分を drain する. 期限内に投入できなければ例外.
     * 例外にしたくない場合は [feedUntil] を使う.
     */
    fun feed(
        bytes: ByteArray,
        offset: Int,
        size: Int,
        ptsUs: Long,
        flags: Int,
        drain: (ByteArray) -> Unit,
    ) {
        // With the default 1000 ms and clock at 5000, input is attempted until 6000.
        val fed =
            feedUntil(
                deadlineMs = clock() + operationTimeoutMs,
                bytes = bytes,
                offset = offset,
                size = size,
                ptsUs = ptsUs,
                flags = flags,
                drain = drain,
            )
        check(fed) { "codec made no input progress within ${operationTimeoutMs}ms" }
    }

    /**
     * deadline まで投入を試みる. 投入できたら true, deadline超えか EOS到達で false.
     */
    fun feedUntil(
        deadlineMs: Long,
        bytes: ByteArray,
        offset: Int,
        size: Int,
        ptsUs: Long,
        flags: Int,
        drain: (ByteArray) -> Unit,
    ): Boolean {
        // Each pass waits up to WAIT_US for input and again for output, so the deadline may be
        // overshot by about 20 ms.
        while (clock() < deadlineMs) {
            val index = codec.dequeueInput(WAIT_US)
            if (index >= 0) {
                val buffer =
                    codec.inputBuffer(index)
                        ?: error("null codec input buffer")
                // clear resets position to 0, which matches the offset 0 passed to queueInput.
                buffer.clear()
                check(buffer.remaining() >= size) {
                    "codec input buffer too small (${buffer.remaining()} < $size)"
                }
                // A size of 0 is allowed, e.g. an empty buffer that only carries
                // FLAG_END_OF_STREAM.
                if (size > 0) buffer.put(bytes, offset, size)
                codec.queueInput(index, 0, size, ptsUs, flags)
                // A zero timeout only polls; true is returned because input was queued, even if
                // this drain reached EOS.
                drainReady(drain, 0)
                return true
            }
            // If no input slot is free, wait briefly for output; once EOS is seen, input can no
            // longer progress, so return false.
            if (drainReady(drain, WAIT_US)) return false
        }
        return false
    }

    /**
     * 準備済み出力を drain する. EOS到達なら true, 出力が尽きたら EOS確認済みかを返す.
     */
    fun drainReady(
        drain: (ByteArray) -> Unit,
        timeoutUs: Long,
    ): Boolean {
        while (true) {
            when (val o = codec.dequeueOutput(timeoutUs)) {
                TalkCodecOutput.TryAgain -> return eosSeen
                TalkCodecOutput.FormatChanged -> {
                    // A mismatch throws IllegalStateException out of drainReady and feed.
                    validateFormat()
                    config?.let { emit -> codec.outputCsd().forEach(emit) }
                }
                is TalkCodecOutput.Buffer -> {
                    val isConfig = (o.flags and TalkCodec.FLAG_CODEC_CONFIG) != 0
                    var frame: ByteArray? = null
                    var csd: ByteArray? = null
                    try {
                        // Config buffers are copied only when a sink exists. Zero-size buffers
                        // skip copying but are still checked for EOS.
                        if (o.size > 0 && (!isConfig || config != null)) {
                            val buf = codec.outputBuffer(o.index) ?: error("null codec output buffer")
                            // The bytes are copied into a fresh array so they stay valid after
                            // releaseOutput.
                            buf.position(o.offset)
                            buf.limit(o.offset + o.size)
                            val data = ByteArray(o.size)
                            buf.get(data)
                            if (isConfig) csd = data else frame = data
                        }
                        if ((o.flags and TalkCodec.FLAG_END_OF_STREAM) != 0) eosSeen = true
                    } finally {
                        // Runs even when outputBuffer is null and error throws, so the index is
                        // always returned.
                        codec.releaseOutput(o.index)
                    }
                    // Callbacks run after release; any exception from them propagates with the
                    // buffer already returned.
                    csd?.let { config?.invoke(it) }
                    frame?.let(drain)
                    // Stops at the EOS buffer and leaves any later outputs undrained.
                    if (eosSeen) return true
                }
            }
        }
    }

    private fun validateFormat() {
        // A null expected format or a null reported format skips the check.
        val expected = expectedFormat ?: return
        val actual = codec.outputAudioFormat() ?: return
        check(
            actual.sampleRate == expected.sampleRate &&
                actual.channelCount == expected.channelCount &&
                actual.encoding == expected.encoding,
        ) {
            "unexpected codec output format " +
                "${actual.sampleRate}Hz/${actual.channelCount}ch/${actual.encoding}"
        }
    }

    companion object {
        private const val WAIT_US = 10_000L
    }
}
