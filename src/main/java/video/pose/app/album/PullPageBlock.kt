/*
 * Applies one pulled page of clip metadata to the local sync store, then records how far the pull
 * reached. Each item is filtered by album lifecycle and sequence. For annotation items with a new
 * receipt, the held row may first be archived. The item is then either recorded as confirmed over
 * local dirty edits or installed through the fence-guarded remote path. The cursor is written only
 * after the loop, so a throw partway leaves it unwritten.
 */
package video.pose.app.album

import kotlin.jvm.internal.Ref

/**
 * The adopted reference is shared with the caller and is only set to true here; the fence supplies
 * the account, principal and generation used below.
 */
internal class PullPageBlock(
    private val page: ClipMetadataPage,
    private val sync: ClipMetadataSync,
    private val adopted: Ref.BooleanRef,
    private val fence: ClipMetadataSync.Fence,
    private val account: String,
) {
    suspend fun run() {
        // A skipped item returns only from its lambda, so later items in the page still run.
        page.items.forEach { item ->
            val key = ClipKey(item.sessionId, item.runId)
            // Items whose album run was purged or expired are ignored.
            val purged = sync.db.albumDao().lifecycle(sync.owner, item.sessionId, item.runId)
                ?.state in setOf("PURGED", "EXPIRED")
            if (purged) return@forEach
            val held = sync.dao.sync(sync.owner, item.sessionId, item.runId, item.item)
            // With held seq 5 and confirmed seq 7, item seq 6 is skipped while seq 7 proceeds,
            // because equality passes the check below.
            val confirmedSync = sync.dao.sync(
                confirmedMetadataOwner(sync.owner),
                item.sessionId,
                item.runId,
                item.item
            )
            // Older than what is already held or confirmed locally.
            if (item.seq < maxOf(held?.seq ?: 0L, confirmedSync?.seq ?: 0L)) return@forEach
            // A server row is registered only when frameCamera yields a value, and before any
            // install decision.
            ClipMetadataItems.frameCamera(item.item)?.let {
                SharedFrameOwnership.serverRow(
                    sync.owner,
                    TrimKey(key, it),
                    item.seq
                )
            }
            // Archiving also runs when no row is held, because a null receipt differs from any
            // non-null one.
            if (
                item.receipt != null &&
                held?.receiptJson != item.receipt.toString() &&
                sync.annotationItem(item.item)
            ) {
                adopted.element = true
                val source = held ?: ClipMetadataSyncRow(
                    sync.owner,
                    item.sessionId,
                    item.runId,
                    item.item,
                    0,
                    false,
                    0,
                    0
                )
                val archive = sync.legacyOwner(fence.account)
                sync.archiveSource(source, archive)
                val archived = sync.valueOf(source)
                // The copy keeps the source keys but moves under the legacy owner, carrying the
                // archived value and the new receipt.
                sync.dao.put(
                    source.copy(
                        owner = archive,
                        retainedValueJson = archived?.toString(),
                        receiptJson = item.receipt.toString()
                    )
                )
            }
            // Dirty local rows of non-annotation items are not overwritten; the server value is
            // recorded as confirmed instead.
            if (held?.dirty == true && !sync.annotationItem(item.item)) {
                sync.recordConfirmed(item.item, key, item.value, item.seq, item.receipt)
            } else {
                // Here a dirty row is always an annotation item; it keeps its first retained value
                // and takes the new receipt when one came.
                if (held?.dirty == true) {
                    sync.dao.put(
                        held.copy(
                            retainedValueJson = held.retainedValueJson ?: sync.valueOf(
                                held
                            )?.toString(),
                            receiptJson = item.receipt?.toString()
                                ?: held.receiptJson
                        )
                    )
                }
                // The boolean result gates the frame edit and row write that follow.
                val updated = sync.guardedRemote(
                    fence,
                    item.item,
                    key,
                    item.value.toString(),
                    item.seq,
                    item.receipt
                ) {
                    sync.pullInstall(item, key, fence)
                }
                if (updated) {
                    sync.frameEdited(item.sessionId, item.runId, item.item, item.at)
                    // Only absent or clean rows are replaced, keeping the held rev; principal
                    // fields are filled only when the key equals CUE_KEY.
                    if (held?.dirty != true) {
                        sync.dao.put(
                            ClipMetadataSyncRow(
                                sync.owner,
                                item.sessionId,
                                item.runId,
                                item.item,
                                item.seq,
                                false,
                                held?.rev ?: 0,
                                0,
                                receiptJson = item.receipt?.toString(),
                                principalAccount = if (key == ClipMetadataItems.CUE_KEY) {
                                    fence.principal?.accountId
                                } else {
                                    null
                                },
                                principalBindingVersion = if (key == ClipMetadataItems.CUE_KEY) {
                                    fence.principal?.bindingVersion
                                } else {
                                    null
                                }
                            )
                        )
                    }
                }
            }
        }
        // The cursor stores the page bounds and more flag with the fence generation for this owner
        // and account.
        sync.dao.putCursor(
            ClipMetadataCursorRow(sync.owner, account, page.upTo, fence.generation, page.more)
        )
    }
}
