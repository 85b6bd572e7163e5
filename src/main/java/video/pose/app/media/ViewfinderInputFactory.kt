package video.pose.app.media

fun interface ViewfinderInputFactory {
    /**
     * Each returned handler takes surface requests for the bindGeneration it was created with;
     * null when the bind is refused.
     */
    fun create(bindGeneration: Long): ((EncoderSurfaceRequest) -> Unit)?
}
