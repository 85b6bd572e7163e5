/*
 * Records one seen mark for a thread, with its source, channel, generation, sync flag and time.
 */
package video.pose.app.album.threads

data class VideoThreadSeenRow(
    val ns: String,
    val threadId: String,
    val kind: String,
    val sourceId: String,
    val channelId: String,
    val generation: Long,
    val synced: Boolean,
    val seenAtMs: Long,
)
