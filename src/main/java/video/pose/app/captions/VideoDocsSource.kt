package video.pose.app.captions

/** Creates docs controllers. */
interface VideoDocsSource {
    fun newDocsController(): VideoDocsController
}
