package video.pose.app.media.live

/**
 * Transport-agnostic live streaming client.
 */
interface LiveClient {
    /** Begin connecting; outcomes are reported via [listener]. */
    fun connect(url: String, video: LiveVideoSetup, listener: (LiveClientEvent) -> Unit)

    /** Deliver the codec parameter sets. */
    fun setVideoInfo(params: LiveParameterSets)

    /** Send one access unit. */
    fun sendVideo(bytes: ByteArray, protocolPtsUs: Long, keyFrame: Boolean)

    /** Protocol timestamp of the oldest packet still awaiting confirmation, in
     *  microseconds; null for protocols without such confirmation. */
    fun oldestUnconfirmedProtocolPtsUs(): Long? = null

    /**
     * rttUs and packetsLost may be null; the counters below are non-null, so every implementation
     * must report them.
     */
    val rttUs: Long?
    val packetsLost: Int?
    val timestampRule: LiveTimestampRule
    val itemsInCache: Int
    val droppedFrames: Long
    val bytesSent: Long
    /** Transport status snapshot. Null for adapters without socket stats. */
    val transportStatus: Map<String, Any?>?
        get() = null

    fun disconnect()
}
