/*
 * Snapshot of three transfer flags: connectivity, unmetered network, charging.
 */
package video.pose.app.media.originals

data class TransferConditions(
    val connected: Boolean,
    val unmetered: Boolean,
    val charging: Boolean,
)
