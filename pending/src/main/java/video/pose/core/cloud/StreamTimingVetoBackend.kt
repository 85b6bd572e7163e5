package video.pose.core.cloud

interface StreamTimingVetoBackend {
    /**
     * Suspends, so call it from a coroutine; the body is a raw string.
     */
    suspend fun put(streamId: String, body: String): StreamTimingVetoAnswer
}
