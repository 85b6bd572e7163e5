package video.pose.app.album

// Fetches the remote posters for the keys that are expected.
internal class RunPostersPrepareAnswersAction(
    private val posters: RunPosters,
    private val expected: Map<RunPosterKey, String>
) {
    internal suspend operator fun invoke(): Map<RunPosterKey, RunPoster> {
        // Only the keys of expected are sent; its String values go unused here.
        return posters.remote.fetch(expected.keys.toList())
    }
}
