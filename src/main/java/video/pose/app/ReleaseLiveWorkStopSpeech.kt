package video.pose.app

/**
 * App-scoped live-work release step: stops every speech surface, if the
 * speech surfaces have been created.
 */
internal class ReleaseLiveWorkStopSpeech(
    private val graph: AppGraph,
) {
    suspend operator fun invoke() {
        // A null cache means no speech surfaces were created, so there is nothing to stop.
        graph.speechSurfacesCache?.stopAll()
    }
}
