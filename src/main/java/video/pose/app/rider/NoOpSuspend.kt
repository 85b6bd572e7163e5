package video.pose.app.rider

/** No-op suspend callback. */
private class NoOpSuspend {
    /**
     * Returns at once without suspending or touching any state.
     */
    suspend fun invoke() { }
}
