/*
 * Four possible upload access states; only Blocked carries a reason string and an enrolled flag.
 */
package video.pose.app.media.originals

sealed interface UploadAccess {
    data object Ready : UploadAccess
    data class Blocked(val reason: String, val enrolled: Boolean) : UploadAccess
    data object Missing : UploadAccess
    data object NotConfigured : UploadAccess
}
