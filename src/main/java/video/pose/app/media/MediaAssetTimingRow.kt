package video.pose.app.media

/**
 * Timing provenance of one asset, with an optional error bound and reason.
 */
data class MediaAssetTimingRow(val assetId: String,
    val provenance: String, val policyVersion: Int,
    val errorBoundUs: Long?, val reason: String?)
