package video.pose.app.media

/**
 * Sink for one encoder's output; onEnd reports a normal finish, onError a failure with a reason.
 */
interface EncoderOutputListener {
    /** The encoded stream's output format. */
    fun onFormat(format: CodecOutputFormat)

    /**
     * One encoded frame: [bytes] holds the sample, [ptsUs] its presentation timestamp,
     * [sync] marks a key frame, and [outputElapsedNs] is the codec dequeue stamp.
     */
    fun onSample(ptsUs: Long, sync: Boolean, bytes: ByteArray, outputElapsedNs: Long)

    /** Normal end of the encoded stream. */
    fun onEnd()

    /** Output-side failure; [reason] describes it. */
    fun onError(reason: String)
}
