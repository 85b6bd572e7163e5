/*
 * Holds one folder record: id, optional parent id, name, update time and nullable deletion time.
 */
package video.pose.app.album.library

data class LibraryFolderWire(val id: String, val parentId: String?, val name: String, val updatedAt: Long, val deletedAt: Long?)
