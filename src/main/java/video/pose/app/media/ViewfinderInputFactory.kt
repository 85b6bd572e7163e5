package video.pose.app.media

interface ViewfinderInputFactory {
    /**
     * Each returned handler takes surface requests for the bindGeneration it was created with.
     */
    fun create(bindGeneration: Long): (EncoderSurfaceRequest) -> Unit
}
