package video.pose.app.media

/** The stateful audio chain (HPF, wind detector, RNNoise denoiser, limiter). */
interface VoiceChain {
    /** Feed [count] mono shorts; writes the emitted ones into [out] and returns the written count.
     *  Each sample may be briefly delayed through the denoise pipeline. */
    fun process(input: ShortArray, count: Int, out: ShortArray): Int

    /** Flush the tail at end of stream into [out] (cleaned); returns the written count.
     *  After this the chain ignores further `process` calls. */
    fun finish(out: ShortArray): Int

    /** Human-readable counters for the one-line exit summary. */
    fun summary(): String

    /** Release the denoise engine on early teardown (idempotent). */
    fun close()
}
