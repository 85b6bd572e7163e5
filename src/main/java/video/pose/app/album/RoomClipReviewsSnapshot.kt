/*
 * Builds the pair that RoomClipReviewsCollector publishes: published reviews come first, pending
 * retained edits are laid over them in list order, and editor rows are then keyed by clip.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

/**
 * Joins the published-review and editor rows and unfolds the pending retained values over them.
 * Only dirty note, favorite and action rows journaled under the current principal's account and binding version are applied.
 */
internal suspend fun RoomClipReviews.snapshot(
    rows: List<ClipReviewRow>,
    marks: List<ClipReviewMarkRow>,
    editors: List<ClipNoteEditorRow>,
    edits: List<ClipMetadataSyncRow>,
): Pair<Map<ClipKey, ClipReview>, Map<ClipKey, ClipNoteEditor>> {
    // Mutable copy so edits can replace entries or add clips that have no published review.
    val shown = published(rows, marks).toMutableMap()
    // Read once; when it is null, only rows whose account and binding version are also null pass
    // the filter.
    val p = currentPrincipal()
    edits.asSequence()
        .filter {
            it.item in setOf("note", "favorite", "action") &&
                it.dirty &&
                it.retainedValueJson != null &&
                it.principalAccount == p?.accountId &&
                it.principalBindingVersion == p?.bindingVersion
        }
        .forEach { row ->
            val value = Json.parseToJsonElement(row.retainedValueJson ?: return@forEach)
            val key = ClipKey(row.sessionId, row.runId)
            // An edit for an unpublished clip starts from a blank review.
            val review = shown[key] ?: ClipReview(false, "", "", emptyList())
            // Later rows for the same key and item win; a JSON null clears action or note to "".
            shown[key] =
                when (row.item) {
                    "favorite" -> review.copy(favorite = ClipMetadataItems.decodeFavorite(value))
                    "action" -> review.copy(action = (value as? JsonNull)?.let { "" } ?: ClipMetadataItems.decodeShort(value))
                    else -> review.copy(note = (value as? JsonNull)?.let { "" } ?: ClipMetadataItems.decodeNote(value))
                }
        }
    // For duplicate clip keys, associate keeps the last editor row.
    val editing =
        editors.associate {
            ClipKey(it.sessionId, it.runId) to ClipNoteEditor(it.deviceId, it.atMs)
        }
    return shown to editing
}
