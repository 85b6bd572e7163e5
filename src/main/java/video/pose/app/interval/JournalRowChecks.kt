/*
 * Checks whether a row's key and state columns agree field by field with a given payload object,
 * and whether a command proof's canonical command equals a fresh encoding of the command. Each
 * check answers with a Boolean.
 */
package video.pose.app.interval

import kotlinx.serialization.json.Json
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalExecution

internal object JournalRowChecks {
    val json: Json = Json { encodeDefaults = true; explicitNulls = true }

    /**
     * The row and the payload must both carry the given cameraId, and status is compared as text
     * against payload.status.name.
     */
    fun intervalMatches(
        cameraId: String,
        row: IntervalExecutionRow,
        payload: IntervalExecution,
    ): Boolean = row.cameraId == cameraId && payload.cameraId == cameraId &&
        row.sessionId == payload.key.sessionId &&
        row.runId == payload.key.runId &&
        row.revision == payload.revision &&
        row.status == payload.status.name &&
        row.boundaryPending == payload.boundaryPending

    /**
     * A null command runId matches only an empty runIdKey, and a row whose objectRevision is zero
     * or negative never matches.
     */
    fun commandMatches(
        cameraId: String,
        row: IntervalCommandRow,
        record: CommandRecord,
    ): Boolean = row.cameraId == cameraId && record.command.cameraId == cameraId &&
        row.objectRevision > 0L &&
        row.sessionId == record.command.sessionId &&
        row.runIdKey == (record.command.runId ?: "") &&
        row.commandId == record.command.commandId &&
        row.disposition == record.result.disposition.name &&
        row.cameraRevision == record.result.cameraRevision

    fun proofMatches(record: CommandRecord): Boolean {
        // Records without a canonical command in their proof have nothing to compare and pass.
        val canonical = record.issuerProof?.canonicalCommand ?: return true
        // Any exception thrown while encoding is caught and counted as a mismatch instead of
        // propagating.
        return runCatching { canonical == IntervalCommandWire.encode(record.command) }
            .getOrDefault(false)
    }
}
