package video.pose.app.ui.album

/** One demo video's copy: downloading, or failed. */
sealed interface DemoStreamCopyState {
    /**
     * A null percent is allowed, so readers must handle no figure.
     */
    data class Downloading(val percent: Int?) : DemoStreamCopyState
    data object Failed : DemoStreamCopyState
}
