package video.pose.app.media.originals

/** Suspends until something is sent on the uploader's wake channel. */
internal class UploaderSleep(private val uploader: Uploader) {
    suspend operator fun invoke() {
        // Suspends until a wake signal arrives; receive throws if the channel is closed.
        uploader.wake.receive()
    }
}
