package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.serialization.json.JsonNull
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class ClipMetadataSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val accountId: () -> String?,
    private val adopts: suspend () -> ((String, ClipKey, String, String?) -> Boolean)?,
    private val currentPrincipal: () -> SpeechPrincipal?,
) {
    private class BindingChanged : RuntimeException()

    private suspend fun adopt(account: String, principal: SpeechPrincipal?) {
        val cursor = dao.cursor(owner)
        /**
         * Adoption is skipped when the cursor already records this account.
         */
        if (cursor != null && cursor.accountId == account) return
        /**
         * adopts() suspends, so the verdict is fetched before the transaction opens.
         */
        val verdict = adopts()
        // Adoption is a single transaction. A binding that changed since the cursor was read is
        // rejected at transaction start.
        db.withTransaction {
            // Throwing here rolls back the whole transaction, so a binding that changed while the
            // verdict was being fetched leaves no partial adoption and no cursor behind.
            if (accountId() != account || currentPrincipal() != principal) throw BindingChanged()

            // A field without a metadata row is archived under the previous owner as an unbound
            // legacy value and then cleared locally.
            suspend fun preserve(key: ClipKey, item: String) {
                // Fields that already have a sync row are left alone.
                if (dao.sync(owner, key.sessionId, key.runId, item) != null) return
                val source = ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)
                val archive = legacyOwner(cursor?.accountId)
                archiveSource(source, archive)
                dao.put(
                    source.copy(
                        ownerPartition = archive,
                        retainedValueJson = valueOf(source)?.toString(),
                        ledgerStatus = "unbound_legacy",
                    ),
                )
                // Writing JsonNull clears the local value after it has been archived.
                apply(item, key, JsonNull)
            }

            if (cursor == null || cursor.accountId != account) {
                val sourceRows = dao.all(owner).filter {
                    ClipKey(it.sessionId, it.runId) == ClipMetadataItems.CUE_KEY
                }
                val confirmedRows = dao.all(confirmedMetadataOwner(owner)).filter {
                    ClipKey(it.sessionId, it.runId) == ClipMetadataItems.CUE_KEY
                }
                // Cue rows whose card has no shared value are archived with their current value.
                db.cueCardDao().cards(owner).filter { it.sharedValueJson == null }.forEach { card ->
                    val source = sourceRows.firstOrNull { it.item == "cue:${card.id}" } ?: return@forEach
                    val archive = legacyOwner(cursor?.accountId)
                    archiveSource(source, archive)
                    dao.put(
                        source.copy(
                            ownerPartition = archive,
                            retainedValueJson = valueOf(source)?.toString(),
                            ledgerStatus = "personal_partition_retained",
                        ),
                    )
                }
                // Each cue row is first copied into the legacy partition. The owner's copy is then
                // reset, unless it is a fresh intent of this account and binding.
                sourceRows.forEach { row ->
                    val archive = legacyOwner(cursor?.accountId)
                    // An already retained value wins over the row's current value.
                    val retained = row.retainedValueJson ?: valueOf(row)?.toString()
                    dao.put(
                        row.copy(
                            ownerPartition = archive,
                            retainedValueJson = retained,
                            ledgerStatus = "personal_partition_retained",
                        ),
                    )
                    // Only a dirty row written for this account and binding keeps its sync state.
                    val freshOwnedIntent = cursor == null && row.dirty &&
                        row.principalAccount == account &&
                        row.principalBindingVersion == principal?.bindingVersion
                    // Clearing seq, lease and pending makes the owner row look never synced.
                    if (!freshOwnedIntent) {
                        dao.put(
                            row.copy(
                                seq = 0L,
                                dirty = false,
                                leaseUntil = 0L,
                                pending = false,
                                retainedValueJson = null,
                            ),
                        )
                    }
                }
                // Move confirmed cue rows into the legacy partition.
                confirmedRows.forEach { confirmed ->
                    dao.put(
                        confirmed.copy(
                            ownerPartition = legacyOwner(cursor?.accountId),
                            ledgerStatus = "personal_partition_retained",
                        ),
                    )
                    // Put then delete moves the row, so no confirmed cue row stays under this
                    // owner.
                    dao.delete(
                        confirmedMetadataOwner(owner),
                        confirmed.sessionId,
                        confirmed.runId,
                        confirmed.item,
                    )
                }
            }
            // Remember the seq of clean, already synced frame rows
            val frameSeqs = dao.all(owner).filter { ClipMetadataItems.frameCamera(it.item) != null && !it.dirty && it.seq > 0L }
                .associate { Triple(it.sessionId, it.runId, it.item) to it.seq }
            // Only non-blank notes, set favorites and non-blank actions count as values to
            // preserve.
            db.clipReviewDao().reviews(owner).forEach { review ->
                val key = ClipKey(review.sessionId, review.runId)
                if (review.note.isNotBlank()) preserve(key, "note")
                if (review.favorite) preserve(key, "favorite")
                if (review.action.isNotBlank()) preserve(key, "action")
            }
            db.clipReviewDao().marks(owner).forEach {
                preserve(ClipKey(it.sessionId, it.runId), ClipMetadataItems.markItem(it.id))
            }
            db.cueCardDao().cards(owner).filter { SharedCueMetadata.identity(it.id) == null }.forEach {
                preserve(ClipMetadataItems.CUE_KEY, ClipMetadataItems.cueItem(it.id))
            }
            // These snapshots are taken before resetAll, and the loops after it restore rows from
            // them by key.
            val priorAnnotations = dao.all(owner).filter { annotationItem(it.item) }
                .associateBy { Triple(it.sessionId, it.runId, it.item) }
            val priorTitles = dao.all(owner).filter { it.item == "title" }
                .associateBy { ClipKey(it.sessionId, it.runId) }
            // Rebuild local change intent from trims, rotations and names.
            db.clipTrimDao().trims(owner).forEach {
                if (it.frameJson != null) dao.markDirty(
                    owner,
                    ClipKey(
                        it.sessionId,
                        it.runId
                    ), ClipMetadataItems.frameItem(it.cameraId), true
                )
            }
            db.clipTrimDao().runTrims(owner).forEach {
                dao.markDirty(
                    owner,
                    ClipKey(
                        it.sessionId,
                        it.runId
                    ), "trim"
                )
            }
            db.clipTrimDao().cameraRotations(owner)
                .forEach { dao.markDirty(owner, ClipMetadataItems.ROTATE_KEY, ClipMetadataItems.rotateItem(it.cameraId)) }
            db.albumDao().names(owner).forEach {
                if (it.kind == "run") {
                    // For "s1/r2" this gives "s1" and "r2". An id without '/' yields two empty
                    // parts and is skipped.
                    val session = it.itemId.substringBefore('/', "")
                    val run = it.itemId.substringAfter('/', "")
                    if (session.isNotEmpty() && run.isNotEmpty()) {
                        dao.markDirty(owner, ClipKey(session, run), "title")
                    }
                } else if (it.kind == "phone") {
                    dao.markDirty(owner, ClipMetadataItems.PHONE_KEY, ClipMetadataItems.phoneItem(it.itemId), true)
                }
            }
            dao.resetAll(owner)
            dao.all(owner).filter { annotationItem(it.item) }.forEach { current ->
                val row = priorAnnotations[Triple(
                    current.sessionId,
                    current.runId,
                    current.item
                )] ?: current
                // A row belongs only if both its account and its binding version match. Such a row
                // is restored exactly as it was before the reset.
                val belongs = row.principalAccount == account &&
                    row.principalBindingVersion == currentPrincipal()?.bindingVersion
                if (belongs) {
                    dao.put(row)
                    return@forEach
                }
                val value = row.retainedValueJson ?: valueOf(row)?.toString()
                if (row.dirty) {
                    // A dirty annotation of another binding goes back to the prior-owner partition.
                    val archive = legacyOwner(cursor?.accountId)
                    archiveSource(row, archive)
                    dao.put(
                        row.copy(
                            ownerPartition = archive,
                            retainedValueJson = value,
                            ledgerStatus = "unbound_legacy",
                        )
                    )
                    apply(
                        row.item,
                        ClipKey(row.sessionId, row.runId),
                        JsonNull
                    )
                }
                // Every annotation that does not belong ends up clean and without a retained
                // value, whether or not it was archived first.
                dao.put(row.copy(dirty = false, retainedValueJson = null))
            }
            dao.all(owner).filter { it.item == "title" }.forEach { current ->
                val row = priorTitles[ClipKey(
                    current.sessionId,
                    current.runId
                )]?.copy(leaseUntil = 0L) ?: current.copy(pending = true)
                dao.put(row)
            }
            dao.all(owner).forEach {
                if (ClipMetadataItems.frameCamera(it.item) != null) {
                    // A frame row gets its old seq back and turns clean only if it was clean and
                    // synced before. Other frame rows keep the state that markDirty and resetAll
                    // left.
                    frameSeqs[Triple(it.sessionId, it.runId, it.item)]?.let { seq -> dao.put(it.copy(seq = seq, dirty = false)) }
                } else if (verdict != null && it.dirty) {
                    // A dirty row the verdict rejects loses its dirty flag. When the verdict is
                    // null, every dirty row stays dirty.
                    if (!verdict(account, ClipKey(it.sessionId, it.runId), it.item, cursor?.accountId)) {
                        dao.put(it.copy(dirty = false))
                    }
                }
            }
            // The cursor is written last, inside the transaction, so any failure above leaves it
            // unwritten and the next call runs the adoption again.
            dao.putCursor(ClipMetadataCursorRow(owner, account, 0L))
        }
    }

}
