/*
 * Declares reading all stored entries as a map and writing a nullable string under a key, with a
 * Boolean result.
 */
package video.pose.app.album

interface PictureAnglePrefs {
    fun stored(): Map<String, Any?>
    fun put(key: String, value: String?): Boolean
}
