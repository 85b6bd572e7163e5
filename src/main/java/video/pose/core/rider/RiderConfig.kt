package video.pose.core.rider

import video.pose.core.model.CaptureProfile
import video.pose.core.sync.SyncConfig
import video.pose.core.transfer.TransferConfig

/**
 * Every tunable the engine uses, in one place, each with a default value.
 */
data class RiderConfig(
    val sync: SyncConfig = SyncConfig(),
    val transfer: TransferConfig = TransferConfig(),

    /** Clock-sync samples taken per sync. */
    val clockSyncSamples: Int = 5,
    /** Lead time added ahead of a scheduled start. */
    val startLeadMs: Long = 1500L,
    /** Budget for one clock sync. */
    val clockSyncTimeoutMs: Long = 3_000L,

    // ── Link supervision ──────────────────────────────────────────────────────
    /** Keepalive cadence. */
    val keepaliveMs: Long = 10_000L,
    /** Wait this long for a keepalive ack before counting a miss. */
    val keepaliveTimeoutMs: Long = 3_000L,
    /** Consecutive keepalive misses tolerated. */
    val keepaliveMisses: Int = 3,
    /** Data-class probe when the data path has been idle at least this long. */
    val dataIdleProbeMs: Long = 15_000L,
    /** Data-class probe response budget. */
    val dataProbeTimeoutMs: Long = 5_000L,

    // ── Upgrade supervision ───────────────────────────────────────────────────
    /** Cadence of LAN upgrade retries. */
    val lanRetryMs: Long = 20_000L,
    /** Budget for one LAN upgrade attempt. */
    val lanAttemptTimeoutMs: Long = 8_000L,
    /** Budget for a LAN hint. */
    val lanHintTimeoutMs: Long = 2_000L,
    /** Beacon refresh cadence. */
    val beaconRefreshMs: Long = 30_000L,

    // ── Transfer scheduler ────────────────────────────────────────────────────
    /** Scheduler tick cadence. */
    val schedulerTickMs: Long = 2_000L,
    /** Pause before re-attempting a failed transfer. */
    val transferRetryBackoffMs: Long = 5_000L,

    // ── Buffering defaults ────────────────────────────────────────────────────
    val defaultMaxDurationMs: Long = 45_000L,
    val defaultProfile: CaptureProfile = CaptureProfile.BATTERY_SAVER,
    /** Wait this long for a stop to be delivered. */
    val stopDeliveryTimeoutMs: Long = 5000L,

    // ── Aware link ────────────────────────────────────────────────────────────
    val awareConnectTimeoutMs: Long = 12_000L,
    val awareHandshakeTimeoutMs: Long = 8_000L,
    /** Initial retry delay; retries back off up to [awareRetryMaxMs]. */
    val awareRetryBaseMs: Long = 2_000L,
    val awareRetryMaxMs: Long = 30_000L,
    /** How long a peer sighting stays valid. */
    val awareSightingTtlMs: Long = 90_000L,

    // ── Platform + fast control path ──────────────────────────────────────────
    /** This rider's platform. */
    val localPlatform: String = "android",
    /** Defaults on only when the local platform is iOS. */
    val fastControlPath: Boolean = localPlatform == "ios",
    /** How long a clock sync stays valid. */
    val clockSyncTtlMs: Long = 120_000L,
    /** Poll cadence for media reachable over the internet. */
    val internetMediaPollMs: Long = 3_000L,

    // ── Media-transport backoff ───────────────────────────────────────────────
    /** Window over which media delivery backoff applies. */
    val mediaBackoffWindowMs: Long = 300_000L,
    /** Cap on any single backoff delay. */
    val mediaBackoffCapMs: Long = 60_000L,
    /** Settle time for a media status. */
    val mediaStatusSettleMs: Long = 30_000L,
)
