/*
 * Holds one serializable page of transcript entries with epoch, seq and a more flag, and converts
 * the entries to server form.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class WireTranscriptPage(
    val epoch: Long = 0L,
    val seq: Long = 0L,
    val entries: List<WireEntry> = emptyList(),
    val more: Boolean = false,
) {
    /**
     * Converts each entry in list order; an empty page gives an empty list.
     */
    fun toServer(): List<ServerEntry> = entries.map { it.toServer() }
}
