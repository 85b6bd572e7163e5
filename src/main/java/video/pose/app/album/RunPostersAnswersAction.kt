package video.pose.app.album

// Fetches the remote posters for the keys that are expected.
internal class RunPostersAnswersAction(
    private val posters: RunPosters,
    private val expected: Map<RunPosterKey, String>
) {
    /**
     * Only the keys of expected are sent; its String values go unused here.
     */
    internal suspend operator fun invoke(): Map<RunPosterKey, RunPoster> {
        return posters.remote.fetch(expected.keys.toList())
    }
}
