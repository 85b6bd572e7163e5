package video.pose.app.chat

/** Creates a TTS client that reports to the given listener. */
fun interface TtsClientFactory {
    /**
     * The listener is fixed at creation, so tests can supply a fake client.
     */
    fun create(listener: TtsClient.Listener): TtsClient
}
