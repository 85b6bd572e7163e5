package video.pose.app.media

/**
 * A [MicrophoneSource] that serves the input yielded by [tap]; when [tap] yields nothing or
 * throws, it falls through to [base]. Pure class — no Android.
 */
internal class CallTappedMicrophone(
    private val base: MicrophoneSource,
    private val tap: () -> PcmInput?,
) : MicrophoneSource {
    /**
     * Exceptions from tap are swallowed, but exceptions from base.input propagate to the caller.
     */
    override fun input(): PcmInput = runCatching { tap() }.getOrNull() ?: base.input()
}
