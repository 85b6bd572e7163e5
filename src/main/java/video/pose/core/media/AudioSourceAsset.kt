/*
 * Immutable record identifying a source asset by id, SHA-256 digest and size in bytes.
 */
package video.pose.core.media

data class AudioSourceAsset(
    val assetId:String,
    val sha256:String,
    val sizeBytes:Long,
)
