@file:JvmName("OriginalsMountKt")

package video.pose.app.media.originals

import video.pose.core.cloud.OriginalUploadTrace

/**
 * The log line for a terminal upload outcome, with per-stage times and peak resident bytes.
 */
fun uploadLine(t: OriginalUploadTrace): String = "upload kind=${t.trackKind ?: "-"} " +
    "part=${t.partSequence ?: "init"} bytes=${t.bytes} outcome=${t.outcome} inFlight=${t.inFlight} " +
    // Per-stage elapsed times.
    "lookupMs=${t.lookupMs} registerMs=${t.registerMs} verifyBeforeMs=${t.verifyBeforeMs} " +
    "readMs=${t.readMs} scopeMs=${t.scopeMs} sha256Ms=${t.sha256Ms} crc64Ms=${t.crc64Ms} " +
    "bodyWaitMs=${t.bodyWaitMs} putCallMs=${t.putCallMs} putMs=${t.putMs} " +
    "verifyAfterMs=${t.verifyAfterMs} totalMs=${t.totalMs} peakResidentBytes=${t.peakResidentBytes}"
