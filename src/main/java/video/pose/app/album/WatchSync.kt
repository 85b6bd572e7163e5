package video.pose.app.album

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The synchronized-playback coordination object, versioned by a server-minted `epoch`.
 * `startAtMs` is on the server clock.
 */
data class WatchSync(
  val epoch: Long,
  val phase: SyncPhase,
  val desiredPlaying: Boolean,
  val positionUs: Long,
  val speed: Float,
  val startAtMs: Long?,
  val requestedAtMs: Long,
  val required: List<String>,
  val excluded: List<SyncExcluded>,
  val reason: SyncReason,
  val by: String? = null,
) {
  /** True once a scheduled start has been reached at [serverNowMs]. */
  fun playingAt(serverNowMs: Long): Boolean = phase == SyncPhase.SCHEDULED &&
    startAtMs != null && serverNowMs >= startAtMs

  /**
   * Live position at [serverNowMs]; before `startAtMs` the position holds at `positionUs`.
   * Clamped to be non-negative and, when [endUs] is positive, below [endUs].
   */
  fun positionAt(serverNowMs: Long, endUs: Long? = null): Long {
    // Unscheduled, or scheduled without a start time, the position freezes at positionUs.
    val holding = phase != SyncPhase.SCHEDULED || startAtMs == null
    // Server ms times 1000 is microseconds, times speed: positionUs 2_000_000, 500 ms elapsed,
    // speed 2.0 gives 3_000_000.
    val moving = if (holding) positionUs else
      positionUs + ((maxOf(0L, serverNowMs - startAtMs)) * 1000 * speed).toLong()
    // Cap at the last frame, one microsecond short of the end.
    val tail = endUs?.takeIf { it > 0L }?.minus(1)
    // Without a positive endUs only the zero floor applies.
    return if (tail != null) moving.coerceIn(0, tail) else moving.coerceAtLeast(0)
  }
}

/** Builds the ready report body; progress fields are only sent when the report carries progress. */
fun readyBody(
    version: String,
    presenterEpoch: Long,
    contentEpoch: Long,
    syncEpoch: Long,
    seq: Long,
    r: ReadyReport,
): JsonObject = buildJsonObject {
    put("v", version)
    put("presenterEpoch", presenterEpoch)
    put("contentEpoch", contentEpoch)
    put("syncEpoch", syncEpoch)
    put("reportSeq", seq)
    put("state", r.state.key)
    // Without progress, none of the progress keys are written.
    if (r.withProgress) {
        val progress = r.progressPct
        if (progress == null) put("progressPct", JsonNull) else put("progressPct", progress)
        // A missing basis is reported as AHEAD.
        put("basis", (r.basis ?: ProgressBasis.AHEAD).key)
        // With a DOWNLOAD basis, byte counts are sent and the ahead fields are null. Any other
        // basis does the reverse. All four keys are always present.
        val freeze = r.basis == ProgressBasis.DOWNLOAD
        putOptionalLong("aheadMs", if (freeze) null else r.aheadMs)
        putOptionalLong("neededAheadMs", if (freeze) null else r.neededAheadMs)
        putOptionalLong("downloadedBytes", if (freeze) r.downloadedBytes else null)
        putOptionalLong("neededBytes", if (freeze) r.neededBytes else null)
    }
}

private fun JsonObjectBuilder.putOptionalLong(name: String, v: Long?) {
    if (v == null) put(name, JsonNull) else put(name, v)
}

/**
 * A null counts as absent, so the result is null only when both are null.
 */
fun minOfNullable(a: Int?, b: Int?): Int? = when {
    a == null -> b
    b == null -> a
    else -> minOf(a, b)
}
