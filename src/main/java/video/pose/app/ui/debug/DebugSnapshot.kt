/*
 * Bundles one point-in-time set of values for the debug UI: device identity, per-subsystem lists
 * of string pairs, scheduler queue entries, database counts, free storage (nullable) and log
 * events.
 */
package video.pose.app.ui.debug

import video.pose.core.log.LogEvent

/**
 * As a data class, two snapshots with equal fields compare equal.
 */
data class DebugSnapshot(
    val role: String,
    val deviceId: String,
    val shortId: String,
    val deviceName: String,
    val sessionId: String?,
    val bleLines: List<Pair<String, String>>,
    val lanLines: List<Pair<String, String>>,
    val peerLines: List<Pair<String, String>>,
    val captureLines: List<Pair<String, String>>,
    val transferLines: List<Pair<String, String>>,
    val schedulerQueue: List<String>,
    val dbCounts: Map<String, Int>,
    val storageFreeBytes: Long?,
    val events: List<LogEvent>,
)
