package video.pose.app.chat

/**
 * Mixes the talk streams into one output frame: a [TalkStream] per admitted live talker (at most
 * [maxTalkers]) plus the streams the player opens itself (backlog, speech), summed and clipped.
 * While the local user talks the output ramps down to silence and back up afterwards.
 */
class TalkMixer(
    private val frameMs: Int = 10,
    private val sampleRate: Int = 48_000,
    private val maxTalkers: Int = 4,
    private val rampMs: Int = 10,
) {
    enum class Admission { ADMITTED, PRESENT, FULL }

    /** Samples in one mixed frame: 480 for 10 ms at 48 kHz. */
    val frameSamples: Int = sampleRate * frameMs / 1000
    private val streams = LinkedHashMap<String, TalkStream>()
    private val live = LinkedHashSet<String>()
    @Volatile private var onStreamEnded: ((String, TalkStream) -> Unit)? = null
    @Volatile private var selfMuted = false
    private var gain = 1f
    private val step = 1f / (sampleRate * rampMs / 1000).coerceAtLeast(1)
    private val pulled = ShortArray(frameSamples)
    private val sum = IntArray(frameSamples)
    private val out = ShortArray(frameSamples)

    /** The streams that gave samples to the last [mixFrame]. */
    @Volatile var lastFrameContributors: List<String> = emptyList()
        private set
    val liveTalkers: Set<String> get() = synchronized(this) { live.toSet() }
    val hasStreams: Boolean get() = synchronized(this) { streams.isNotEmpty() }
    val hasPendingAudio: Boolean get() = synchronized(this) { streams.values.any { it.bufferedSamples > 0 } }
    val audioSuppressed: Boolean get() = selfMuted
    val rampSettled: Boolean get() = synchronized(this) { gain == if (selfMuted) 0f else 1f }

    /** Called with a stream's id and its stats when the stream is removed or closed. */
    fun setOnStreamEnded(listener: (String, TalkStream) -> Unit) { onStreamEnded = listener }

    fun setSelfMuted(muted: Boolean) { selfMuted = muted }

    /** Takes [id] in as a live talker with its own stream, unless the mix is full. */
    @Synchronized
    fun admit(id: String): Admission = when {
        id in live -> Admission.PRESENT
        live.size >= maxTalkers -> Admission.FULL
        else -> {
            live += id
            streams.getOrPut(id) { newStream() }
            Admission.ADMITTED
        }
    }

    @Synchronized
    fun push(id: String, pcm: ShortArray) { streams[id]?.push(pcm) }

    @Synchronized
    fun stream(id: String): TalkStream? = streams[id]

    /** The stream under [id], a fresh one if there is none. */
    @Synchronized
    fun open(id: String): TalkStream = streams.getOrPut(id) { newStream() }

    fun close(id: String) = remove(id)

    fun remove(id: String) {
        val stream = synchronized(this) {
            live.remove(id)
            streams.remove(id)
        } ?: return
        onStreamEnded?.invoke(id, stream)
    }

    /** One frame of [frameSamples]: every stream pulled and summed, under the mute ramp. */
    @Synchronized
    fun mixFrame(): ShortArray {
        sum.fill(0)
        val contributors = ArrayList<String>()
        for ((id, stream) in streams) {
            if (stream.pull(pulled) <= 0) continue
            contributors += id
            for (i in 0 until frameSamples) sum[i] += pulled[i]
        }
        val target = if (selfMuted) 0f else 1f
        for (i in 0 until frameSamples) {
            gain = if (gain < target) minOf(target, gain + step) else maxOf(target, gain - step)
            out[i] = (sum[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        lastFrameContributors = contributors
        return out
    }

    private fun newStream() = TalkStream(frameMs = frameMs, sampleRate = sampleRate)
}
