/*
 * Camera access settings for one owner, with the mode stored as text.
 */
package video.pose.app.interval

data class CameraAccessRow(
    val owner: String,
    val mode: String,
    val allowedJson: String,
    val revision: Long,
    val dirty: Boolean,
    val retryAtMs: Long,
)
