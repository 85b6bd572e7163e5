/*
 * Holds a key and its picture file, then passes both to posters.publish when invoked.
 */
package video.pose.app.album

import java.io.File

internal class RunPostersOfferPublishAction(private val posters: RunPosters, private val key: RunPosterKey, private val picture: File) {
    internal suspend operator fun invoke() {
        posters.publish(key, picture)
    }
}
