package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import video.pose.app.interval.PoseV2Database

internal class ClipMetadataSync(
    internal val db: PoseV2Database,
    internal val owner: String
) {
    /**
     * Returns the row's retained JSON value if it has one; otherwise reads the
     * current local value for the row's item and encodes it.
     */
    internal suspend fun valueOf(row: ClipMetadataSyncRow): JsonElement? {
        // A retained value wins even over current local data, and one that fails to parse yields
        // null rather than falling back to the local read.
        row.retainedValueJson?.let { json ->
            return runCatching { Json.parseToJsonElement(json) }.getOrNull()
        }
        val runKey = ClipKey(row.sessionId, row.runId)
        if (row.item == "hidden") {
            // Run visibility is read back from the sync row kept under the
            // confirmed metadata owner.
            val preparation = dao.sync(
                confirmedMetadataOwner(owner), row.sessionId, row.runId, row.item)
            return preparation?.retainedValueJson?.let { Json.parseToJsonElement(it) }
        }
        // Unrecognised items yield null.
        return when {
            // These three items share one review lookup and differ only in the item name passed to
            // encode.
            row.item == "favorite" ||
                row.item == "note" ||
                row.item == "action" ->
                db.clipReviewDao().review(owner, row.sessionId, row.runId).let {
                    ClipMetadataItems.encode(row.item, it, emptyList(), null, null)
                }
            row.item == "title" -> {
                val alias = db.albumDao().name(owner, "run", AlbumAliases.runId(runKey))
                ClipMetadataItems.encode(row.item, null, emptyList(), null, alias?.name)
            }
            // Every "mark:" item encodes the run's whole mark list; the suffix does not narrow it.
            row.item.startsWith("mark:") ->
                ClipMetadataItems.encode(
                    row.item,
                    null,
                    db.clipReviewDao().marksOfRun(owner, row.sessionId, row.runId),
                    null,
                    null
                )
            row.item == "trim" ->
                ClipMetadataItems.encode(
                    row.item,
                    null,
                    emptyList(),
                    null,
                    null,
                    db.clipTrimDao().runTrim(owner, row.sessionId, row.runId)
                )
            row.item.startsWith("frame:") -> {
                // An unparsable suffix here, and in the cue, rotate and phone branches, returns
                // null for the whole row.
                val position = ClipMetadataItems.frameCamera(row.item) ?: return null
                val trim = db.clipTrimDao().trim(owner, row.sessionId, row.runId, position)
                ClipMetadataItems.encode(row.item, null, emptyList(), trim, null)
            }
            // Must stay before the next branch: cue items for any run other than CUE_KEY are
            // delegated, so only CUE_KEY reaches the card lookup.
            row.item.startsWith("cue:") && runKey != ClipMetadataItems.CUE_KEY -> {
                SharedCueMetadata.valueOf(db, owner, runKey, row.item)
            }
            row.item.startsWith("cue:") -> {
                val id = ClipMetadataItems.cueId(row.item) ?: return null
                val card = db.cueCardDao().card(owner, id)
                ClipMetadataItems.encodeCue(card)
            }
            row.item.startsWith("rotate:") -> {
                val orientation = ClipMetadataItems.rotateCamera(row.item) ?: return null
                ClipMetadataItems.encodeRotation(db.clipTrimDao().cameraRotation(owner, orientation))
            }
            row.item.startsWith("phone:") -> {
                val device = ClipMetadataItems.phoneDevice(row.item) ?: return null
                ClipMetadataItems.encodePhone(db.albumDao().name(owner, "phone", device))
            }
            else -> null
        }
    }

}
