/*
 * Bundles an origin id, a source project id and an optional destination id into one value with
 * structural equality.
 */
package video.pose.app.album

data class ComparisonRetirementReceipt(
    val originId: String,
    val sourceProjectId: String,
    val destinationId: String?,
)
