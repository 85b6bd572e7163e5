package video.pose.app.album

import kotlinx.serialization.json.Json

/**
 * Applies the per-item answers of one pushed group to the local rows:
 * installs written values, records refusals, settles refused frame edits and
 * backs off rows that should be retried.
 */
internal suspend fun ClipMetadataSync.applyPushAnswers(
    answer: List<ClipMetadataPushResult>,
    group: List<ClipMetadataSync.Prepared>,
    fence: ClipMetadataSync.Fence,
    notKept: MutableList<ClipMetadataSync.NotKept>,
) {
    // Answers are matched to group by index, so answer must not be longer than group. Group
    // entries past the end of answer get no answer here.
    answer.forEachIndexed { index, result ->
            val asked = group[index].row
            // Identify the answer by its own session, run and item, not by
            // position alone, so a shifted reply never writes another clip's
            // answer.
            val identity = when (result) {
                is ClipMetadataPushResult.Written -> Triple(result.sessionId, result.runId, result.item)
                is ClipMetadataPushResult.Refused -> Triple(result.sessionId, result.runId, result.item)
            }
            // A mismatched answer leaves the row exactly as it was.
            if (identity != Triple(asked.sessionId, asked.runId, asked.item)) return@forEachIndexed
            var held = dao.sync(asked.owner, asked.sessionId, asked.runId, asked.item)
                ?: return@forEachIndexed
            // A dirty annotation row of the live owner keeps its current value
            // before the answer is applied.
            if (held.owner == owner && held.dirty &&
                annotationItem(asked.item) &&
                held.retainedValueJson == null) {
                // This only changes the local copy. It persists through whichever dao.put below
                // writes held.
                held = held.copy(
                    retainedValueJson = valueOf(held)?.toString(),
                )
            }

            val receipt = when (result) {
                is ClipMetadataPushResult.Written -> result.receipt
                is ClipMetadataPushResult.Refused -> result.receipt
            }
            // Archive the source under the legacy owner and persist the sent
            // value with its receipt before the answer is installed.
            if (receipt != null) {
                val archive = legacyOwner(fence.account)
                archiveSource(held, archive)
                dao.put(held.copy(
                    owner = archive,
                    retainedValueJson = group[index].value.toString(),
                    receiptJson = receipt.toString(),
                ))
                // Only a written answer attaches the receipt to the live row; a refusal keeps it
                // on the archived copy and the rows written below.
                if (result is ClipMetadataPushResult.Written) {
                    held = held.copy(
                        retainedValueJson = held.retainedValueJson ?: valueOf(held)?.toString(),
                        receiptJson = receipt.toString(),
                    )
                }
            }

            // Only a frame item of the live owner may settle on a refusal. The
            // answer is reported once per attempt, whatever the branch below
            // decides.
            val frameOwned = ClipMetadataItems.frameCamera(asked.item) != null &&
                asked.owner == owner
            // Computed once, before reporting, so the report and the settle-or-retry branch use
            // the same decision.
            val finalRefusal = result is ClipMetadataPushResult.Refused &&
                frameRefusalFinal(result, held)
            frameAnswer(asked, group[index].value, result,
                held.rev == asked.rev, finalRefusal)?.let { notKept += it }

            if (result is ClipMetadataPushResult.Refused && frameOwned &&
                held.rev == asked.rev) {
                // A final refusal settles the frame; any other refusal is
                // retried later.
                if (finalRefusal) {
                    settleRefusedFrame(fence, held, result)
                } else {
                    // 600_000 ms puts the next retry 10 minutes out. The row records "unknown_run"
                    // whatever error the refusal carried.
                    dao.put(
                        held.copy(
                            retryAtMs = wallMs() + ClipMetadataSync.RETRY_AFTER_MS,
                            conflictError = "unknown_run",
                        ),
                    )
                }
                // Refused frame rows of the live owner at the sent revision end here and skip the
                // generic refusal handling.
                return@forEachIndexed
            }
            if (result is ClipMetadataPushResult.Refused) {
                // A refusal for a superseded row forks the sent value to the
                // legacy owner, installs any value the origin reported and
                // writes the current row back.
                if (held.rev != asked.rev) {
                    // The archived copy is built from asked, the row as sent, so it carries the
                    // sent revision rather than the newer edit.
                    dao.put(asked.copy(
                        owner = legacyOwner(fence.account),
                        dirty = false,
                        retainedValueJson = group[index].value.toString(),
                        conflictError = result.error,
                        receiptJson = receipt?.toString(),
                    ))
                    if (result.value != null && result.seq != null) {
                        installAnswered(
                            fence, asked.item, ClipKey(asked.sessionId, asked.runId), result.value, result.seq,
                        )
                    }
                    // The current row is written back only after the fork and install, so that
                    // edit, including any retained value from above, is what persists.
                    dao.put(held)
                    return@forEachIndexed
                }
                when (result.error) {
                // These refusals fork the value to the legacy owner, record
                // the error on the row and adopt the confirmed seq when the
                // origin reported its value.
                in setOf("stale", "adoption_conflict", "legacy_unresolved",
                    "legacy_retired", "invalid_value", "ambiguous_run") -> {
                    // Only the live owner's row is forked to the legacy owner. Rows of other
                    // owners are just marked below.
                    if (held.owner == owner) {
                        val value = held.retainedValueJson ?: group[index].value.toString()
                        dao.put(held.copy(
                            owner = legacyOwner(fence.account),
                            dirty = false,
                            retainedValueJson = value,
                            conflictError = result.error,
                            receiptJson = receipt?.toString(),
                        ))
                    }
                    dao.put(held.copy(
                        dirty = false,
                        retryAtMs = 0L,
                        retainedValueJson = held.retainedValueJson ?: group[index].value.toString(),
                        conflictError = result.error,
                        receiptJson = receipt?.toString(),
                    ))
                    if (result.value != null && result.seq != null) {
                        installAnswered(
                            fence, asked.item, ClipKey(asked.sessionId, asked.runId), result.value, result.seq,
                        )
                        // This is read after installAnswered, so it sees the value just installed.
                        // The answered seq is used only when no confirmed row exists.
                        val confirmed = dao.sync(
                            confirmedMetadataOwner(owner),
                            asked.sessionId,
                            asked.runId,
                            asked.item,
                        )
                        // This is a fresh row at rev 0 with no retry, carrying only the adopted
                        // seq.
                        dao.put(ClipMetadataSyncRow(
                            owner = owner,
                            sessionId = asked.sessionId,
                            runId = asked.runId,
                            item = asked.item,
                            seq = confirmed?.seq ?: result.seq,
                            dirty = false,
                            rev = 0L,
                            retryAtMs = 0L,
                        ))
                    }
                }
                // The run will never resolve, so park the row instead of
                // retrying it.
                "run_gone" -> dao.put(held.copy(retryAtMs = Long.MAX_VALUE))
                else -> {
                    // A row that already waited for a retry is settled
                    // instead of being deferred again.
                    if (held.retryAtMs != 0L) {
                        dao.put(
                            held.copy(
                                dirty = false,
                                retryAtMs = 0L,
                            ),
                        )
                        return@forEachIndexed
                    }
                    // Back off the re-read row.
                    dao.put(
                        held.copy(
                            retryAtMs = wallMs() + ClipMetadataSync.RETRY_AFTER_MS,
                        ),
                    )
                }
                }
                return@forEachIndexed
            }
            // Every refusal has returned above, so only Written reaches here.
            result as ClipMetadataPushResult.Written
            val key = ClipKey(asked.sessionId, asked.runId)
            // A verified value is installed only while the row still matches
            // the sent revision, or for annotation items.
            if (held.rev == asked.rev || annotationItem(asked.item)) {
                // Read before installAnswered, so the check below compares against the seq
                // confirmed before this answer.
                val priorConfirmed = dao.sync(
                    confirmedMetadataOwner(owner),
                    asked.sessionId,
                    asked.runId,
                    asked.item,
                )
                installAnswered(
                    fence, asked.item, key, result.value, result.seq, receipt, fence,
                )
                // Re-acknowledge the frame only when the answered seq is not
                // older than the row's or the previously confirmed one.
                if (held.rev == asked.rev) {
                    // A missing confirmed row counts as seq 0. Example: row seq 5, prior confirmed
                    // 7 and answer 6 skip frameEdited. Answer 7 calls it, because equal counts.
                    val priorSeq = priorConfirmed?.seq ?: 0L
                    if (result.seq >= maxOf(held.seq, priorSeq)) {
                        frameEdited(asked.sessionId, asked.runId, asked.item, result.at)
                    }
                }
            }
            if (held.rev == asked.rev) {
                // A confirmed value at least as new as this answer is adopted
                // under the fence; the row then keeps the highest seq seen.
                val confirmed = dao.sync(
                    confirmedMetadataOwner(owner),
                    asked.sessionId,
                    asked.runId,
                    asked.item,
                )
                // The live row is re-read here because held may belong to another owner. Example:
                // answer seq 4, confirmed 6 and live row 5 give 6.
                val visibleSeq = maxOf(
                    result.seq,
                    confirmed?.seq ?: 0L,
                    dao.sync(owner, asked.sessionId, asked.runId, asked.item)?.seq ?: 0L,
                )
                // An equal seq is adopted too, so the confirmed value wins a tie with this answer.
                if (confirmed != null && confirmed.seq >= result.seq) {
                    confirmed.retainedValueJson
                        ?.let { remote ->
                            guardedRemote(
                                fence,
                                asked.item,
                                key,
                                remote,
                                confirmed.seq,
                                null,
                            ) {
                                apply(asked.item, key, Json.parseToJsonElement(remote))
                            }
                        }
                }
                // With a receipt the row stays dirty and parked at Long.MAX_VALUE under
                // "adoption_pending", keeping the sent value. Without one it is settled and the
                // live owner's retained value is cleared.
                dao.put(held.copy(
                    seq = if (held.owner == owner) visibleSeq else result.seq,
                    dirty = receipt != null,
                    retryAtMs = if (receipt != null) Long.MAX_VALUE else 0L,
                    retainedValueJson = if (receipt != null) {
                        group[index].value.toString()
                    } else if (held.owner == owner) {
                        null
                    } else {
                        held.retainedValueJson
                    },
                    conflictError = if (receipt != null) "adoption_pending" else null,
                    receiptJson = receipt?.toString(),
                ))
            } else {
                // A superseded row is not settled by an older write.
                dao.put(held)
            }
            // A row pushed for another owner refreshes the live owner's row
            // from the confirmed one, unless the live row has its own edit.
            if (asked.owner != owner) {
                val serving = dao.sync(owner, asked.sessionId, asked.runId, asked.item)
                val confirmed = dao.sync(
                    confirmedMetadataOwner(owner),
                    asked.sessionId,
                    asked.runId,
                    asked.item,
                )
                // A missing live row counts as not dirty, so it is created. Its seq never drops
                // below the serving row's, and it keeps that row's rev so later revision checks
                // still match.
                if (serving?.dirty != true && confirmed != null) {
                    dao.put(ClipMetadataSyncRow(
                        owner = owner,
                        sessionId = asked.sessionId,
                        runId = asked.runId,
                        item = asked.item,
                        seq = maxOf(confirmed.seq, serving?.seq ?: 0L),
                        dirty = false,
                        rev = serving?.rev ?: 0L,
                        retryAtMs = 0L,
                        receiptJson = confirmed.receiptJson,
                    ))
                }
            }
    }
}
