/*
 * Wraps the uploader's work request as a callable suspend step.
 */
package video.pose.app.media.originals

internal class UploaderAskForWork(private val uploader: Uploader) {
    suspend operator fun invoke() {
        uploader.askForWork()
    }
}
