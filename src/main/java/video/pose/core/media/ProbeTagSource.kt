package video.pose.core.media

/** Creates the lower bound at stamp time. All mutation is serialized by this object. */
class ProbeTagSource(
    val generation: Long,
    private val nowNs: () -> Long,
) {
    private var seq = 0L
    val originNs = nowNs()

    /**
     * Sequence and stamp are taken under one lock, so no two tags share a sequence.
     */
    @Synchronized
    fun next(): ProbeTag = ProbeTag(generation, seq++, nowNs())

    /** Tags handed out so far. */
    @get:Synchronized
    val issued: Long
        get() = seq
}
