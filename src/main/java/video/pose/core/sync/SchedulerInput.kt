package video.pose.core.sync

/** Input state for one scheduler tick. */
data class SchedulerInput(
    val now: Millis,
    val peers: List<PeerSnapshot>,
    val items: List<SyncItem>,
    /** Items currently transferring. */
    val active: List<ActiveTransfer>,
    /** Bytes recently served, per peer. */
    val recentBytesServed: Map<String, Long>,
    /** Latest recording run number. */
    val latestRunNumber: Int,
    val config: SyncConfig = SyncConfig(),
)

/** Milliseconds on the scheduler's clock. */
typealias Millis = Long
