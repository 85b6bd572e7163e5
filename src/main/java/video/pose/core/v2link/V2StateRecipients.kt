package video.pose.core.v2link

import video.pose.core.interval.StateReaders
import video.pose.core.replication.StateObject

/**
 * Who receives a v2 local state change, given the paired peers one hop away.
 */
object V2StateRecipients {

    /**
     * The devices [update] is pushed to.
     *
     * Without named readers, every paired peer. A `command_result` goes to its
     * named readers as they are; any other kind goes to the named readers that
     * are also paired peers. The writer itself is always excluded.
     */
    fun of(update: StateObject, pairedPeers: Set<String>): Set<String> {
        val namedReaders = StateReaders.contentReaders(update)
        val recipients = when {
            // Only null means "no named readers"; an empty reader set gives no recipients.
            namedReaders == null -> pairedPeers
            // Readers here are kept even when they are not paired peers.
            update.key.kind == "command_result" -> namedReaders
            else -> namedReaders intersect pairedPeers
        }
        // The writer is dropped even if it appears among the paired peers.
        return recipients - update.key.writerDeviceId
    }
}
