/*
 * Pairs a media asset row with an init asset id.
 */
package video.pose.app.media

data class PendingOriginalUploadRow(val asset: MediaAssetRow, val initAssetId: String)
