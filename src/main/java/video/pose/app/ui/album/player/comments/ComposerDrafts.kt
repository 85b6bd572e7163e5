package video.pose.app.ui.album.player.comments

import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Stores composer drafts per [DraftKey]. A draft holding nothing
 * ([ComposerDraft.worthKeeping]) clears the slot rather than storing a blank.
 */
class ComposerDrafts(private val storage: DraftStorage) {

    /**
     * Unknown keys fail decoding, so a stored draft with any extra field gets deleted by load.
     */
    private val json = Json { ignoreUnknownKeys = false }

    fun load(key: DraftKey): ComposerDraft? {
        // A failed storage read is treated the same as having no draft.
        val raw = runCatching { storage.get(key.storageKey) }.getOrNull() ?: return null
        val draft = runCatching { json.decodeFromString<ComposerDraft>(raw) }.getOrNull()
            ?.takeIf { it.id.isNotEmpty() && it.moment.sourcePtsUs >= 0L }
        // An entry that cannot be decoded or is invalid is removed from the store.
        if (draft == null) runCatching { storage.remove(key.storageKey) }
        // A valid but empty draft returns null and stays in the store.
        return draft?.takeIf { it.worthKeeping }
    }

    /** @return true if the store accepted the write or removal. */
    fun save(key: DraftKey, draft: ComposerDraft?): Boolean = runCatching {
        if (draft == null || !draft.worthKeeping) storage.remove(key.storageKey)
        else storage.put(key.storageKey, json.encodeToString(draft))
    }.isSuccess
}
