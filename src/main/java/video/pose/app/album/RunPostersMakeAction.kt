/*
 * Makes the picture for one key, passing on null from posters.make.
 */
package video.pose.app.album

import java.io.File

internal class RunPostersMakeAction(private val posters: RunPosters, private val key: RunPosterKey) {
    internal suspend operator fun invoke(): File? {
        return posters.make(key)
    }
}
