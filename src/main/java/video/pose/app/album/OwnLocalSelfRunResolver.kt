/*
 * Resolves a read of this device's own self-copied run into a resolved album source, answering
 * null as soon as any check fails. The read's camera must be this device, and its album copy row
 * must be from the "self" exchange and published with a projection and inventory. Exactly one
 * piece of media evidence must then back it: a camera journal interval whose segments match
 * indexed streams, or an import job whose inventory rebuilds the same segments.
 */
package video.pose.app.album

import video.pose.app.album.imports.ImportInventory
import video.pose.app.interval.JournalRowChecks
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus

internal class OwnLocalSelfRunResolver(
    private val key: AlbumReadKey,
    private val owner: OwnLocalAlbumSource,
) {
    suspend fun invoke(): OwnLocalAlbumSource.Resolved? {
        if (key.cameraId != owner.deviceId) return null
        val row = owner.db.albumDao().copy(
            owner.deviceId,
            key.sessionId,
            key.runId,
            owner.deviceId,
        ) ?: return null
        if (row.exchangeId != "self") return null
        val held = owner.published(row, key) ?: return null
        val projection = held.projection
        val inventory = held.inventory
        // Counts the sources vouching for the media; a journal and an import together, or neither,
        // leave the run unresolved.
        var evidence = 0
        val journal = owner.db.cameraJournalDao().interval(owner.deviceId, key.sessionId, key.runId)
        if (journal != null) {
            // A payload that fails to decode answers null rather than throwing.
            val stored = runCatching {
                JournalRowChecks.json.decodeFromString(IntervalExecution.serializer(), journal.payloadJson)
            }.getOrNull() ?: return null
            // The interval must match its journal row, name the read's rider, carry a plan keyed
            // like itself and targeting this device, have no pending boundary, and not be ACCEPTED
            // or PENDING_TIME.
            if (!JournalRowChecks.intervalMatches(owner.deviceId, journal, stored) ||
                stored.plan.riderDeviceId != key.riderId ||
                stored.plan.key != stored.key ||
                owner.deviceId !in stored.plan.targetCameraIds ||
                stored.boundaryPending ||
                stored.status in setOf(
                    IntervalStatus.ACCEPTED,
                    IntervalStatus.PENDING_TIME,
                )
            ) {
                return null
            }
            // Each projected segment needs exactly one execution segment on its stream, an indexed
            // stream from the same camera, execution and boot, and a closed range; fromUs 500 with
            // toUs 500 fails.
            projection.allSegments.forEach { segment ->
                val execution = stored.segments.filter { it.streamId == segment.streamId }
                    .singleOrNull() ?: return null
                val stream = owner.db.mediaIndexDao().stream(segment.streamId) ?: return null
                val end = segment.toUs ?: return null
                if (stream.cameraId != owner.deviceId || stream.executionId != execution.executionId ||
                    stream.bootId != execution.bootId || end <= segment.fromUs
                ) {
                    return null
                }
            }
            evidence++
        }
        // More than one import row for the same run is ambiguous.
        val oldImports = owner.db.openHelper.readableDatabase.query(
            "SELECT id FROM album_imports_v1 WHERE owner = ? AND sessionId = ? AND runId = ? LIMIT 2",
            arrayOf(owner.deviceId, key.sessionId, key.runId),
        ).use { var count = 0; while (it.moveToNext()) count++; count }
        // LIMIT 2 suffices, as only whether more than one row exists matters.
        if (oldImports > 1) return null
        val import = owner.db.importDao().jobOfRun(owner.deviceId, key.sessionId, key.runId)
        if (import != null) {
            val text = import.inventoryJson ?: return null
            // Import evidence counts only for a rider that is this device, a job for this run, and
            // inventory text of at most 1048576 characters.
            if (key.riderId != owner.deviceId || import.owner != owner.deviceId ||
                import.sessionId != key.sessionId || import.runId != key.runId ||
                text.length > 1048576
            ) return null
            val inventory = ImportInventory.decode(text) ?: return null
            if (inventory.cameraId != owner.deviceId || inventory.streamId != import.id ||
                inventory.durationUs <= 0L
            ) return null
            // A rebuild that throws counts as a mismatch.
            val expected = runCatching {
                CopyProjections.fromParts(
                    inventory.streamDescriptor(),
                    inventory.trackDescriptors(),
                    inventory.sealedAssets(),
                    inventory.durationUs,
                )
            }.getOrNull() ?: return null
            if (projection.segments != expected.segments) return null
            evidence++
        }
        if (evidence != 1) return null // media evidence must be unique
        val ordered = inventory.sortedWith(compareBy<CopyFile>({ it.follower }, { it.ordinal }))
        return OwnLocalAlbumSource.Resolved(row, projection, ordered)
    }
}
