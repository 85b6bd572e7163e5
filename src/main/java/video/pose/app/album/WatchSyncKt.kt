@file:JvmName("WatchSyncKt")

package video.pose.app.album

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
