/*
 * Builds a CuePublication from cue rows, the principal's sync edits and sync heads, tagging it
 * with the principal and generation read at the start so a collector can drop stale results. Rows
 * first pass a visibility filter and are keyed by id. The principal's dirty, non-conflicting cue
 * edits then replace or delete entries. Each remaining row then goes through publish and gets a
 * conflict flag.
 */
package video.pose.app.album

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

/**
 * Keeps the cue rows visible to the current principal, overlays that
 * principal's dirty cue edits and flags cards that have a conflicting edit.
 * Publishes nothing if the principal or generation changed meanwhile.
 */
private suspend fun RoomCueCards.cuePublication(
    rows: List<CueCardRow>,
    edits: List<ClipMetadataSyncRow>,
    heads: List<ClipMetadataSyncRow>,
): RoomCueCards.CuePublication {
    // Principal and generation are captured before the suspending foreign() call and compared
    // after it, so a switch during that call yields an empty publication.
    val principal = currentPrincipal()
    val generation = readGeneration()
    // If foreign() fails, hiddenClips is null, and null?.contains gives null rather than false, so
    // every personal row is then dropped. Cancellation is rethrown so that coroutine cancellation
    // still propagates.
    val hiddenClips = try {
        foreign()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    if (currentPrincipal() != principal || readGeneration() != generation) {
        return RoomCueCards.CuePublication(emptyList(), principal, generation)
    }
    // Heads are keyed by session, run and item; if two heads share a key, the later one wins.
    val headDetails = heads.associateBy {
        Triple(it.sessionId, it.runId, it.item)
    }
    val published = rows.filter { row ->
        val shared = row.sharedValueJson
        if (shared == null) hiddenClips?.contains(row.id) == false &&
            personalSourceMatches(row, principal) else {
            val identity = SharedCueMetadata.identity(row.id)
            val sharedValue = runCatching { Json.parseToJsonElement(shared) }.getOrNull()
            if (identity == null || sharedValue == null) return@filter false
            val currentHead = headDetails[Triple(
                identity.key.sessionId,
                identity.key.runId,
                "cue:" + identity.id,
            )]
            val currentValue = currentHead?.retainedValueJson?.let {
                runCatching { Json.parseToJsonElement(it) }.getOrNull()
            }
            // A shared row survives only if decoding its stored value reproduces the row exactly,
            // any head for it holds the same value, and canReadShared, when set, does not refuse
            // it. A missing head passes seq 0.
            runCatching {
                SharedCueMetadata.decode(
                    identity.key, identity.id, sharedValue, owner,
                ) == row
            }.getOrDefault(false) &&
                (currentHead == null || currentValue == sharedValue) &&
                canReadShared?.invoke(row, currentHead?.seq ?: 0L) != false
        }
    }.associateBy { it.id }.toMutableMap()
    // Edits count only when a principal exists and both its account and binding version match, so
    // with no principal no edit applies and no card is flagged.
    val currentEdits = edits.filter {
        principal != null &&
            it.principalAccount == principal.accountId &&
            it.principalBindingVersion == principal.bindingVersion
    }
    currentEdits
        .filter { it.dirty && it.conflictError == null &&
            it.item.startsWith("cue:") && it.sessionId != "account" }
        .forEach { edit ->
            val value = edit.retainedValueJson?.let {
                runCatching { Json.parseToJsonElement(it) }.getOrNull()
            } ?: return@forEach
            val key = ClipKey(edit.sessionId, edit.runId)
            val id = ClipMetadataItems.cueId(edit.item) ?: return@forEach
            // A JSON null value deletes the matching shared card. Other values are decoded and
            // added or replaced by id, and undecodable values are skipped.
            if (value is JsonNull) {
                published.entries.removeAll {
                    val shared = SharedCueMetadata.identity(it.key)
                    shared != null && shared.key == key && shared.id == id
                }
            } else runCatching {
                SharedCueMetadata.decode(key, id, value, owner)
            }.getOrNull()?.let { published[it.id] = it }
        }
    val list = published.values.map { row ->
        val shared = SharedCueMetadata.identity(row.id)
        // The conflict flag is set when any current edit carrying a conflictError targets the same
        // clip key and cue item, whether that edit is dirty or not.
        publish(row).copy(
            conflict = currentEdits.any { edit ->
                edit.conflictError != null &&
                    shared != null && shared.key == ClipKey(edit.sessionId, edit.runId) &&
                    edit.item == "cue:${shared.id}"
            },
        )
    }
    return RoomCueCards.CuePublication(list, principal, generation)
}
