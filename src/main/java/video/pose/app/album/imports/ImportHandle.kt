/*
 * Groups one import's id with its clip key and camera id.
 */
package video.pose.app.album.imports

import video.pose.app.album.ClipKey

/**
 * Equality and hashing compare all three fields.
 */
data class ImportHandle(val importId: String, val key: ClipKey, val cameraId: String)
