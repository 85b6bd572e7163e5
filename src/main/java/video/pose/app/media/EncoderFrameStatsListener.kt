package video.pose.app.media

/** Optional per-frame observations of an encoder output. */
fun interface EncoderFrameStatsListener {
    /**
     * @param outputElapsedNs stamp captured when the codec's output buffer was dequeued.
     * @param ptsUs frame presentation timestamp.
     * @param sync whether the frame is a key frame.
     * @param sizeBytes encoded frame bytes.
     * @param qpAverage average QP, or null when unavailable.
     * @param pictureType picture type, or null when unavailable. */
    fun onFrameStats(outputElapsedNs: Long, ptsUs: Long, sync: Boolean, sizeBytes: Int, qpAverage: Int?, pictureType: Int?)
}
