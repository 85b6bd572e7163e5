/*
 * Holds one page of pulled metadata items with an upTo value and a more flag.
 */
package video.pose.app.album

data class ClipMetadataPage(
    val items: List<ClipMetadataPull>,
    val upTo: Long,
    val more: Boolean,
)
