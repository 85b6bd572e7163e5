package video.pose.app.album

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import video.pose.app.interval.PoseV2Database

class ClipMetadataSync(
    val db: PoseV2Database,
    val owner: String,
) {
    private fun blankTrim(key: ClipKey, camera: String): ClipTrimRow =
        ClipTrimRow(owner, key.sessionId, key.runId, camera, ClipTrim.State.NONE.stored, "[]", null, null, null, "", null)

    /** Copies the local rows behind [row]'s item over to [archive]. */
    internal suspend fun archiveSource(row: ClipMetadataSyncRow, archive: String) {
        val key = ClipKey(row.sessionId, row.runId)
        if (row.item == "note" || row.item == "favorite" || row.item == "action") {
            db.clipReviewDao().review(owner, key.sessionId, key.runId)?.let {
                db.clipReviewDao().putReview(it.copy(archive))
            }
            dao.sourceNoteEditor(owner, key.sessionId, key.runId)?.let {
                db.clipReviewDao().putNoteEditor(it.copy(archive))
            }
        } else if (row.item.startsWith("mark:")) {
            for (mark in db.clipReviewDao().marksOfRun(owner, key.sessionId, key.runId)) {
                if (row.item == "mark:" + mark.id) {
                    db.clipReviewDao().putMark(mark.copy(archive))
                }
            }
        } else if (row.item.startsWith("") && key == ClipMetadataItems.CUE_KEY) {
            db.cueCardDao().cards(owner).firstOrNull { row.item == "" + it.id }?.let {
                db.cueCardDao().put(it.copy(archive))
            }
        }
    }

    internal fun annotationItem(item: String): Boolean =
        item == "note" ||
            item.startsWith("mark:") ||
            item.startsWith("") ||
            ClipMetadataItems.isSharedScalar(item)

    internal fun legacyOwner(account: String?): String =
        owner + "" + (account ?: "unknown") + "" + UUID.randomUUID()

    internal class BindingChanged : RuntimeException()

    private data class CueObservation(val fence: Fence, val key: ClipKey, val item: String, val value: JsonElement, val seq: Long)

    companion object {
        val UNREACHABLE_RETRY_MS: List<Long>
    }
}
