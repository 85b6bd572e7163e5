package video.pose.app.calls

// The slice of a live screen projection needed here, without android.*
// dependencies, so it can be exercised in unit tests.
interface ProjectionHandle {
    /**
     * Registers the callback to run when the projection ends.
     */
    fun onStop(callback: () -> Unit)
    fun stop()
}
