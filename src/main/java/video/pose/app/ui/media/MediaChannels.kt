package video.pose.app.ui.media

/** either the own channel or an explicit list of channel ids. */
sealed interface MediaChannels {
    /**
     * Mine carries no ids, and Ids does not reject an empty list.
     */
    data object Mine : MediaChannels
    data class Ids(val ids: List<String>) : MediaChannels
}
