/*
 * Immutable record of an object's writer device, kind, id, Long version and text content.
 */
package video.pose.app.interval

data class RemoteStateObjectRow(
    val writerDeviceId: String,
    val kind: String,
    val objectId: String,
    val version: Long,
    val content: String,
)
