package video.pose.app.calls

/** PCM playback sink. */
interface PcmSink {
    /**
     * Takes an explicit size with the array; implementations decide what a false return means.
     */
    fun write(bytes: ByteArray, size: Int): Boolean
    fun close()
}
