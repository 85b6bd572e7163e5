/*
 * Holds one poster and hands it to posters.keep when invoked.
 */
package video.pose.app.album

internal class RunPostersPrepareKeepAction(private val posters: RunPosters, private val poster: RunPoster) {
    internal suspend operator fun invoke() {
        posters.keep(poster)
    }
}
