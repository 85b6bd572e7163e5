package video.pose.app.chat.state

import video.pose.app.chat.ChatMessageRow

/**
 * Applies the account's access and local state bits to each row; rows that are hidden,
 * claimed without access for this account, or dismissed are dropped.
 */
internal fun AccountChatState.projectResult(rows: List<ChatMessageRow>, account: String): List<ChatMessageRow> =
    buildList {
        // Each batch of 100 rows gets its own transaction, and input order is kept.
        rows.chunked(100).forEach { chunk ->
            addAll(db.runInTransaction<List<ChatMessageRow>> {
                chunk.mapNotNull { row ->
                    if (row.hidden) return@mapNotNull null
                    val access = dao.access(owner, account, row.groupId, row.generation, row.id)
                        ?: return@mapNotNull if (dao.claimed(owner, row.groupId, row.generation, row.id)) null else row
                    val local = dao.state(owner, account, row.groupId, row.generation, row.id)?.bits ?: 0
                    // Bit 4 drops the row before bits 1, 2 and 8 are applied.
                    if (local and 4 != 0) return@mapNotNull null
                    // Existing timestamps win; 1L is filled in only where the field is null.
                    row.copy(
                        seenAtMs = row.seenAtMs ?: 1L.takeIf { access.selfAuthored || (local and 1 != 0) },
                        heardAtMs = row.heardAtMs ?: 1L.takeIf { local and 2 != 0 },
                    ).also { it.backlogDismissed = local and 8 != 0 }
                }
            })
        }
    }
