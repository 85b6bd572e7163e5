/*
 * Carries a state string, a list of missing part indexes, and a boolean flag named more.
 */
package video.pose.app.chat.files

data class FileServerState(
    val state: String,
    val missing: List<Int>,
    val more: Boolean,
)
