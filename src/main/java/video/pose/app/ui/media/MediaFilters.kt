/*
 * Holds search filter choices whose defaults mean unfiltered, and reports whether any narrowing
 * filter is set.
 */
package video.pose.app.ui.media

/** search filter set; a null value leaves that filter unset. */
internal data class MediaFilters(
    val scope: MediaScope = MediaScope.BOTH,
    val favorites: Boolean = false,
    val person: MediaOption? = null,
    val date: MediaDate? = null,
    val customDates: MediaDateRange? = null,
    val folder: MediaFolderOption? = null,
    val type: MediaTypeChoice? = null,
) {
    /**
     * Scope is not counted, so a non-BOTH scope alone leaves this false.
     */
    val narrowed: Boolean get() =
        favorites || person != null || date != null || customDates != null || folder != null || type != null
}
