package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

class ChatComposer(
    private val store: ChatStore,
    private val poke: () -> Unit,
    /** Diagnostic log sink (`event=chat …` lines). */
    private val report: (String) -> Unit,
    /** Link-metadata extractor; null means links are never unfurled. */
    private val unfurl: (suspend (TalkLinks.LinkRef) -> TalkUnfurl.Found)? = null,
    /** Deadline for one unfurl, in milliseconds. */
    private val unfurlDeadlineMs: Long,
    private val scope: CoroutineScope,
) {

    companion object

    /**
     * Finishes a pending link send: unfurls the link once when [attempt] is set, picks a cover,
     * then signs and inserts the envelope. Returns null for a malformed link, false when the send
     * is held or must be retried, true when it was sent. The pending row is deleted only after a
     * NEW or DUPLICATE result.
     */
    private suspend fun completeLink(
        pending: ChatPendingSendRow,
        ref: TalkLinks.LinkRef,
        attempt: Boolean,
    ): Boolean? {
        // A timed-out unfurl yields null, so a slow extractor sends the link without metadata
        // instead of failing; no unfurl runs unless attempt is true.
        val found = if (attempt && unfurl != null) withTimeoutOrNull(unfurlDeadlineMs) {
            // Any unfurl failure is treated like no metadata.
            runCatching { unfurl.invoke(ref) }.getOrNull()
        } else null
        val (linkEnv, redetectedBody) = TalkLinks.envelopeParts(ref, found) ?: return null  // malformed never signs
        // an unfurled aspect that disagrees with the link's drops the unfurled cover
        val shotAspectDrift = found?.ref?.aspect != null && found.ref.aspect != linkEnv.aspect
        // the cover: the staged clip's blob when it is a valid image of at most 40960 bytes,
        // else the unfurled cover.
        val bound: ChatEnvelope.Blob? = pending.clipBlobId
            ?.let { store.blob(it) }
            ?.takeIf { it.mime.startsWith("image/") && ChatEnvelope.isValidMime(it.mime)
                    && it.size in 1L..40_960L }
            ?.let { ChatEnvelope.Blob(it.blobId, it.size, it.mime, it.sha256) }
        val cover: ChatEnvelope.Blob? = bound ?: run {
            // no bound clip: adopt the unfurled cover (dimensions only when both are known)
            // and record it as the pending row's clip.
            val c = found?.cover?.takeUnless {
                // A set clip id blocks adoption even when that blob failed the checks above, so a
                // bad staged clip leaves the link without a cover.
                pending.clipBlobId != null || shotAspectDrift
                    || it.bytes.size > 40_960L
                    || !ChatEnvelope.isValidMime(it.mime)
            }?.let { runCatching { adoptBlob(bytes = it.bytes, mime = it.mime,
                width = it.width?.takeIf { _ -> it.height != null },
                height = it.height?.takeIf { _ -> it.width != null },
                what = "link cover") }.getOrNull() }
            if (c != null) {
                // Recording the adopted blob as the row's clip means a retry after a held send
                // takes the bound-clip path and never adopts a second cover.
                store.setPendingClip(pending.id, c.id)
                c
            } else null
        }
        // an empty caption is sent as no body
        val sent = signAndInsert(id = pending.id, groupId = pending.groupId, generation = pending.generation,
            kind = "link", body = redetectedBody.ifEmpty { null }, clip = cover, link = linkEnv,
            clientMsgId = pending.id) ?: return false
        // A null from signAndInsert has already returned false, so sent is always one of the store
        // results.
        when (sent) {
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                // the envelope is stored; the pending row is done
                store.deletePendingSend(pending.id)
            }
            // held: logged, and the pending row is kept
            ChatStore.Stored.STALE, ChatStore.Stored.PURGED, ChatStore.Stored.CONFLICT -> {
                report("event=chat link held id=${pending.id} result=$sent")
                return false
            }
            // left pending for a later retry
            ChatStore.Stored.UNATTESTED, ChatStore.Stored.OVERQUOTA -> return false
        }
        // Runs after the delete, so the refresh no longer sees this pending row.
        refreshPending()
        // logged without the URL
        report("event=chat link sent id=${pending.id} provider=${linkEnv.provider} " +
            "title=${linkEnv.title != null} cover=${cover != null}")
        // Only a completed send reaches the poke; held and retried sends return earlier.
        poke()
        return true
    }
}
