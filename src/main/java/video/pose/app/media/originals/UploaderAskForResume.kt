/*
 * Wraps the uploader's resume request as a callable suspend step.
 */
package video.pose.app.media.originals

internal class UploaderAskForResume(private val uploader: Uploader) {
    suspend operator fun invoke() {
        uploader.askForResume()
    }
}
