package video.pose.app.chat

import java.util.ArrayList
import kotlin.math.min

/**
 * Collects encoded access units into length-prefixed chunks. Chunks sealed before the press has
 * lasted minPressMs are held back, so a short tap can seal empty without ever publishing.
 */
class TalkSession(
    private val profile: TalkProfile = TalkProfile.WIDE,
    // A press shorter than this, with nothing published yet, seals empty.
    private val minPressMs: Long = 300,
    // expired() turns true this long after the talk opened.
    private val capMs: Long = 30_000,
    // Hard bounds: an AU past any of them marks the talk exhausted instead of
    // joining a chunk.
    private val maxChunks: Int = MAX_CHUNKS,
    private val maxPayloadBytes: Int = MAX_PAYLOAD_BYTES,
    private val maxAus: Long = maxAusOf(profile, maxChunks),
) {
    /** Chunks that left the session (held-then-flushed included), in order. */
    val publishedChunks: Int get() = published

    /** Chunks sealed so far. */
    val encodedChunks: Int get() = hashes.size

    /** Access units sealed so far. */
    val totalAus: Long get() = aus

    interface Out {
        class Publish internal constructor(internal val chunk: TalkChunk) : Out
        class Sealed(val seal: TalkSeal) : Out
    }

    /**
     * Holds the open chunk. Each AU is stored as a 2-byte big-endian length followed by its bytes.
     */
    private val current = ByteArray(MAX_CHUNK_BYTES)
    private var currentAus = 0
    private var currentSize = 0
    private var nextIdx = 0
    private var aus = 0L
    private var payloadBytes = 0
    private val hashes = ArrayList<String>()
    private var published = 0
    // Chunks held until the press outlasts minPressMs.
    private val pending = ArrayDeque<TalkChunk>()
    private var openedAtMs = 0L
    private var beenOpened = false
    /**
     * Long.MIN_VALUE means not ended yet.
     */
    private var endedAtMs = Long.MIN_VALUE
    // A bound was reached: the talk stopped accepting audio.
    var exhausted = false
        private set
    private var sealed = false

    fun opened(nowMs: Long) {
        openedAtMs = nowMs
        beenOpened = true
    }

    /** True once capMs has elapsed since the talk opened. */
    fun expired(nowMs: Long): Boolean = beenOpened && nowMs - openedAtMs >= capMs

    fun ended(nowMs: Long) {
        // Only the first end time counts, so later calls cannot lengthen the press.
        if (endedAtMs == Long.MIN_VALUE) endedAtMs = nowMs
    }

    /**
     * Once ended, the press length is frozen at the end time whatever nowMs is.
     */
    private fun pressTime(nowMs: Long): Long = if (endedAtMs != Long.MIN_VALUE) endedAtMs else nowMs

    // Checks the bounds against the chunk the AU would land in before it joins.
    fun add(au: ByteArray, nowMs: Long): List<Out> {
        check(beenOpened) { "talk not opened" }
        if (sealed) return emptyList()
        require(au.isNotEmpty() && au.size + 2 <= MAX_CHUNK_BYTES) { "access unit does not fit a chunk" }
        // An AU that overflows a non-empty chunk starts the next index. With currentSize 4000, a
        // 100-byte AU needs 4102 > 4096 bytes, so it lands in nextIdx + 1.
        val landsIn = nextIdx + if (currentAus > 0 && currentSize + 2 + au.size > MAX_CHUNK_BYTES) 1 else 0
        // Nothing is appended on exhaustion. Every later AU is checked again and refused the same
        // way.
        if (landsIn >= maxChunks || aus + 1 > maxAus || totalBytes + 2 + au.size > maxPayloadBytes) {
            exhausted = true
            return emptyList()
        }
        val out = ArrayList<Out>(2)
        // Held chunks go out before any chunk sealed by this AU, which keeps chunk order.
        flushPending(nowMs, out)
        if (currentAus > 0 && currentSize + 2 + au.size > MAX_CHUNK_BYTES) {
            sealCurrent(hold(nowMs), out)
        }
        append(au)
        // A chunk also seals once it reaches profile.ausPerChunk, even if bytes remain.
        if (currentAus == profile.ausPerChunk) sealCurrent(hold(nowMs), out)
        return out
    }

    /** Seal the talk. `interrupted` selects the "interrupted" status over "complete". */
    fun seal(interrupted: Boolean): List<Out> {
        check(beenOpened) { "talk not opened" }
        checkNotNull(endedAtMs.takeIf { it != Long.MIN_VALUE }) { "talk not ended" }
        // Set first, so add() ignores audio from here on even when the seal comes out empty.
        sealed = true
        val status = if (interrupted) "interrupted" else "complete"
        val hadAudio = published > 0 || pending.isNotEmpty() || currentAus > 0
        // With nothing published yet, the talk counts only if it lasted minPressMs from open to
        // end.
        val eligible = hadAudio && (published > 0 || endedAtMs - openedAtMs >= minPressMs)
        // An empty seal drops the held chunks and the open chunk unpublished.
        if (!eligible) return listOf(Out.Sealed(TalkSeal(status, 0, 0, 0, emptyList(), discarded = true)))
        val out = ArrayList<Out>(pending.size + 2)
        while (pending.isNotEmpty()) {
            out.add(Out.Publish(pending.removeFirst()))
            published++
        }
        // The final partial chunk is never held.
        if (currentAus > 0) sealCurrent(hold = false, out)
        out.add(Out.Sealed(sealOf(status)))
        return out
    }

    /**
     * Once a chunk has been published, later chunks are never held.
     */
    private fun hold(nowMs: Long): Boolean = published == 0 && pressTime(nowMs) - openedAtMs < minPressMs

    private fun append(au: ByteArray) {
        require(au.isNotEmpty() && au.size + 2 <= MAX_CHUNK_BYTES) { "access unit does not fit a chunk" }
        // The length fits 16 bits because au.size + 2 <= 4096.
        current[currentSize] = (au.size ushr 8).toByte()
        current[currentSize + 1] = au.size.toByte()
        au.copyInto(current, currentSize + 2)
        currentSize += 2 + au.size
        currentAus++
        aus++
    }

    private fun flushPending(nowMs: Long, out: MutableList<Out>) {
        // && binds tighter than ||. Held chunks stay held while the press is short and nothing has
        // been published.
        if (pending.isEmpty() || pressTime(nowMs) - openedAtMs < minPressMs && published == 0) return
        while (pending.isNotEmpty()) {
            out.add(Out.Publish(pending.removeFirst()))
            published++
        }
    }

    private fun sealCurrent(hold: Boolean, out: MutableList<Out>) {
        if (currentAus == 0) return
        // The copy is trimmed to the bytes actually written.
        val payload = current.copyOf(currentSize)
        val chunk = TalkChunk(nextIdx, currentAus, payload, ChatEnvelope.sha256Hex(payload))
        hashes.add(chunk.sha256Hex)
        nextIdx++
        payloadBytes += payload.size
        currentAus = 0
        currentSize = 0
        if (hold) pending.addLast(chunk) else {
            out.add(Out.Publish(chunk))
            published++
        }
    }

    /**
     * Duration floors to whole ms. If samplesPerAu were 960, 50 AUs would give 50 * 960 * 1000 /
     * 48000 = 1000 ms.
     */
    private fun sealOf(status: String): TalkSeal = TalkSeal(
        status,
        chunks = hashes.size,
        aus = aus,
        durationMs = aus * profile.samplesPerAu * 1000 / SAMPLE_RATE,
        chunkHashes = hashes.toList(),
        discarded = false,
    )

    /**
     * Includes the open chunk, so the bound in add() sees unsealed bytes.
     */
    val totalBytes: Int get() = payloadBytes + currentSize

    companion object {
        const val SAMPLE_RATE = 48_000

        /**
         * The AU bound for a profile: the smallest of MAX_TOTAL_AUS, the AUs
         * that fit in [maxChunks] chunks, and the AUs in 31 s at SAMPLE_RATE.
         */
        fun maxAusOf(profile: TalkProfile, maxChunks: Int = MAX_CHUNKS): Long =
            min(MAX_TOTAL_AUS, min(
                maxChunks.toLong() * profile.ausPerChunk,
                1_488_000_000L / (profile.samplesPerAu * 1000L),
            ))

        const val MAX_CHUNK_BYTES = 4096
        const val MAX_CHUNKS = 120
        const val MAX_TOTAL_AUS = 6_000L
        /**
         * Equals 48 full chunks of MAX_CHUNK_BYTES.
         */
        const val MAX_PAYLOAD_BYTES = 196_608
    }
}
