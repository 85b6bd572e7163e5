package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.collections.ArrayDeque

/**
 * Push-to-talk latency metrics. Local timestamps are aligned onto one "server
 * time" via the round-trip offset estimate; percentiles/counters accumulate in
 * memory and are emitted as compact JSON summaries.
 *
 * The SENDER produces its own summary (chunk-ready→PUT-start→ACK: queue and
 * ACK percentiles, retries, backlog at release and release→final-ACK tail);
 * the RECEIVER carries first-chunk capture→play e2e, per-chunk e2e p50/p95/max
 * and gaps. Values that need the aligned clock stay absent until it is synced.
 * Every map is bounded.
 */
class PttMetricsHub(
    /** Local clock in ms; injectable. */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    /** Local monotonic clock reading — capture all local timestamps from one source. */
    fun now(): Long = clock()

    /** One completed clock sample: RTT in ms and server-clock offset in ms. */
    private class Sample(val rttMs: Long, val offsetMs: Long)

    private val samples = ArrayDeque<Sample>()

    /** Record one NTP-style round trip; ignored if [recvLocal] precedes [sendLocal] or [serverMs] is not positive. */
    fun clockSample(sendLocal: Long, recvLocal: Long, serverMs: Long) {
        if (recvLocal < sendLocal || serverMs <= 0) return
        synchronized(samples) {
            // Assumes the server stamped its time midway through the round trip. Sending at 1000,
            // receiving at 1100 and a server stamp of 5050 give rtt 100 and offset 5050-1050 =
            // 4000.
            samples.addLast(Sample(recvLocal - sendLocal, serverMs - (sendLocal + recvLocal) / 2))
            // Only the last WINDOW samples compete, so an old low-RTT sample eventually ages out.
            while (samples.size > WINDOW) samples.removeFirst()
        }
    }

    /**
     * Best offset (server − local), ms. Take the sample with the SMALLEST round
     * trip: its offset is the least skewed estimate (the standard NTP filter).
     * Null until the first sample lands.
     */
    fun offsetMs(): Long? = synchronized(samples) { samples.minByOrNull { it.rttMs }?.offsetMs }

    /** Convert a local timestamp to the shared server clock; null while unsynced. */
    fun toServerMs(local: Long): Long? = offsetMs()?.plus(local)

    private class Chunk(
        val readyAt: Long,
        /** Local capture time; converted to server time on demand. */
        val captureLocal: Long,
    ) {
        var putStart: Long = 0
        var acked = false
        var retries = 0
        var queueMs = -1L
        var ackMs = -1L
    }

    private class Talk {
        val chunks = HashMap<Int, Chunk>()
        var releasedAt: Long = 0
        var lastAckAt: Long = 0

        /** still-unacked count at release */
        var backlogAtRelease = 0
    }

    private val talks = LinkedHashMap<String, Talk>()

    private fun talk(id: String): Talk {
        var t = talks[id]
        if (t == null) {
            // Insertion order makes the first key the oldest talk; it is dropped with all its
            // chunk data. Callers hold the talks lock.
            if (talks.size >= MAX_TALKS) talks.remove(talks.keys.first())
            t = Talk()
            talks[id] = t
        }
        return t
    }

    /** Chunk is now sendable. Stores its ready and capture times for the queue/ACK split. */
    fun chunkReady(id: String, idx: Int, captureLocal: Long, readyAt: Long = now()) {
        // A repeated ready call keeps the first readyAt, so queue time counts from the first
        // moment the chunk was sendable.
        synchronized(talks) { talk(id).chunks.putIfAbsent(idx, Chunk(readyAt, captureLocal)) }
    }

    /** Capture time of this chunk on the server clock; null until synced and the chunk is known. */
    fun captureServerMs(id: String, idx: Int): Long? =
        synchronized(talks) { talks[id]?.chunks?.get(idx)?.captureLocal }?.let { toServerMs(it) }

    fun putStart(id: String, idx: Int, at: Long = now()) {
        synchronized(talks) {
            val c = talks[id]?.chunks?.get(idx) ?: return
            // A putStart already set marks an earlier attempt, so this call counts as a retry.
            if (c.putStart != 0L) c.retries++
            c.putStart = at
            // Queue time is fixed on the first PUT; retries do not stretch it.
            if (c.queueMs < 0L) c.queueMs = (at - c.readyAt).coerceAtLeast(0)
        }
    }

    fun acked(id: String, idx: Int, at: Long = now()) {
        synchronized(talks) {
            val t = talks[id] ?: return
            val c = t.chunks[idx] ?: return
            // Duplicate ACKs are ignored, so ackMs and lastAckAt reflect the first ACK only.
            if (c.acked) return
            c.acked = true
            // Measured from the latest PUT attempt, so after retries this is the successful
            // attempt's latency, not the total since ready.
            c.ackMs = (at - c.putStart).coerceAtLeast(0)
            t.lastAckAt = at
        }
    }

    fun released(id: String, at: Long = now()) {
        synchronized(talks) {
            val t = talks[id] ?: return
            t.releasedAt = at
            t.backlogAtRelease = t.chunks.values.count { !it.acked }
        }
    }

    /** Sender summary for one talk. Null until a chunk was recorded. */
    fun senderSummary(id: String): JsonObject? = synchronized(talks) {
        val t = talks[id] ?: return null
        if (t.chunks.isEmpty()) return null
        val ack = t.chunks.values.filter { it.acked }.map { it.ackMs }
        val queue = t.chunks.values.filter { it.queueMs >= 0 }.map { it.queueMs }
        buildJsonObject {
            put("chunks", t.chunks.size)
            put("maxBacklog", t.backlogAtRelease)
            put("retries", t.chunks.values.sumOf { it.retries })
            put("ackP50", percentile(ack, 50))
            put("ackP95", percentile(ack, 95))
            put("queueP50", percentile(queue, 50))
            put("queueP95", percentile(queue, 95))
            put("releaseToLastAck",
                if (t.releasedAt > 0 && t.lastAckAt > 0) (t.lastAckAt - t.releasedAt).coerceAtLeast(0) else 0)
        }
    }

    /** Forget a finished talk. */
    fun endSettled(id: String) {
        synchronized(talks) { talks.remove(id) }
    }

    // ─── RECEIVER — listener-side e2e + gaps ───
    private val captures = LinkedHashMap<String, Long>() // "talkId#idx" -> capture on aligned server time
    private val rx = LinkedHashMap<String, Rx>()          // one measurement per talk
    private val rxDone = ArrayDeque<String>()             // finished, header not yet taken

    private class Rx {
        var chunks = 0
        var gaps = 0
        var firstCapture: Long? = null
        var firstPlayE2e = -1L
        val e2e = ArrayList<Long>()
    }

    /** Remember a chunk's capture time on the server clock (bounded to MAX_CAPTURES entries). */
    fun rxNoteCapture(id: String, idx: Int, captureServerMs: Long?) {
        if (captureServerMs == null) return
        synchronized(captures) {
            captures["$id#$idx"] = captureServerMs
            // Re-putting an existing key keeps its insertion position, so eviction still removes
            // the oldest first-seen chunk.
            while (captures.size > MAX_CAPTURES) captures.remove(captures.keys.first())
        }
    }

    /** Chunk handed to the player — records its capture→play e2e. */
    fun rxHandoff(id: String, idx: Int, playLocal: Long = now()) {
        val cap = synchronized(captures) { captures["$id#$idx"] }
        // Keeps the first non-null capture. An early handoff without a known capture leaves the
        // field open for a later one.
        synchronized(rx) { rx(id).let { if (it.firstCapture == null) it.firstCapture = cap } }
        rxChunk(id, cap, playLocal)
    }

    /** First audio started — capture→first-play e2e of the talk. */
    fun rxFirstPlay(id: String, playLocal: Long = now()) {
        synchronized(rx) {
            val t = rx[id] ?: return
            val first = t.firstCapture ?: return
            // Without a synced clock firstPlayE2e stays -1 and is left out of the header.
            val play = toServerMs(playLocal) ?: return
            t.firstPlayE2e = (play - first).coerceAtLeast(0)
        }
    }

    private fun rx(id: String): Rx {
        var t = rx[id]
        if (t == null) {
            if (rx.size >= MAX_TALKS) rx.remove(rx.keys.first())
            t = Rx()
            rx[id] = t
        }
        return t
    }

    // Creates the receive entry on demand. The chunk is always counted, but e2e is added only when
    // both capture and play map onto server time.
    fun rxChunk(id: String, captureServerMs: Long?, playLocal: Long = now()) = synchronized(rx) {
        val t = rx(id)
        t.chunks++
        val play = toServerMs(playLocal)
        if (captureServerMs != null && play != null) t.e2e.add((play - captureServerMs).coerceAtLeast(0))
    }

    fun rxGap(id: String) {
        synchronized(rx) { rx(id).let { it.gaps++ } }
    }

    fun rxFinished(id: String) = synchronized(rx) {
        // Ignores unknown talks and repeat finishes, so each talk is queued at most once.
        if (id in rx && id !in rxDone) {
            rxDone.addLast(id)
            // Past 8 pending talks the oldest is discarded without ever being reported.
            while (rxDone.size > 8) rx.remove(rxDone.removeFirst())
        }
    }

    /**
     * Outgoing header fragment (JSON array) for finished receive talks, consumed
     * so each talk reports once; at most MAX_HEADER_TALKS per call. Null if none.
     */
    fun takeRxHeader(): String? = synchronized(rx) {
        if (rxDone.isEmpty()) return null
        val entries = ArrayList<JsonObject>()
        while (rxDone.isNotEmpty() && entries.size < MAX_HEADER_TALKS) {
            // The entry may already have been evicted by rx() at MAX_TALKS; the id is still
            // consumed.
            val t = rx.remove(rxDone.removeFirst()) ?: continue
            // Empty talks are consumed but emit nothing.
            if (t.chunks == 0) continue // finished but never handed off anything
            entries += buildJsonObject {
                put("chunks", t.chunks)
                put("gaps", t.gaps)
                put("e2eP50", percentile(t.e2e, 50))
                put("e2eP95", percentile(t.e2e, 95))
                put("e2eMax", t.e2e.maxOrNull() ?: 0)
                if (t.firstPlayE2e >= 0) put("firstPlayE2e", t.firstPlayE2e)
            }
        }
        // Null also when every taken talk was skipped.
        if (entries.isEmpty()) return null
        ("[" + entries.joinToString(",") + "]")
    }

    companion object {
        const val WINDOW = 20
        private const val MAX_CAPTURES = 256
        private const val MAX_TALKS = 8

        /** Most finished talks reported per header. */
        private const val MAX_HEADER_TALKS = 2

        /** Process-wide shared instance. */
        val shared = PttMetricsHub()

        /** Percentile by rounded index; 0 for an empty list. */
        fun percentile(values: List<Long>, p: Int): Long {
            if (values.isEmpty()) return 0
            val sorted = values.sorted()
            // Index rounds half up in integer math: 10 values at p=95 give (855+50)/100 = 9, the
            // last element; p=50 gives 5. With p at most 100 the index never passes size-1.
            val idx = ((p * (sorted.size - 1)) + 50) / 100
            return sorted[idx]
        }
    }
}
