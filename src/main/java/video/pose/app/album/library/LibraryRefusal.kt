/*
 * Holds one refusal as scope, kind and code strings, with value-based equality.
 */
package video.pose.app.album.library

data class LibraryRefusal(val scope: String, val kind: String, val code: String)
