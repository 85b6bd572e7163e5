package video.pose.app.ui.calls

/** What each slot should currently be. */
internal sealed interface Wanted {
    /**
     * Data-class equality means a new generation makes an otherwise identical channel compare
     * unequal.
     */
    data class Channel(val group: String, val generation: Long, val camera: Boolean = false) : Wanted
    data class Link(val token: String, val name: String?, val mic: Boolean, val camera: Boolean = false) : Wanted
}
