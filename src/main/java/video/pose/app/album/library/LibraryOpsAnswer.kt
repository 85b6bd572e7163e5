/*
 * Reply body for a push: an upTo seq plus each op's accept-or-reject result.
 */
package video.pose.app.album.library

data class LibraryOpsAnswer(
    val upTo: Long,
    val results: List<LibraryOpResult>,
)
