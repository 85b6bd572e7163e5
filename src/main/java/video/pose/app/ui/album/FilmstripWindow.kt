/*
 * Holds a start and end time in milliseconds and a string id.
 */
package video.pose.app.ui.album

data class FilmstripWindow(
    val startMs: Long,
    val endMs: Long,
    val id: String,
)
