package video.pose.app.media

/** App-layer microphone factory. */
interface MicrophoneSource {
    /** Create a source-owned microphone input. */
    fun input(): PcmInput
}
