/*
 * Immutable record pairing a folder id and ref with a removed flag; equality compares all three
 * fields.
 */
package video.pose.app.album.library

data class LibraryMemberWire(
    val folderId: String,
    val ref: String,
    val removed: Boolean,
)
