package video.pose.core.command

class CommandEngine private constructor(
    private val store: CommandStore,
) {

    suspend fun flushReceipts(
        fetchedKeys: Set<CommandKey>,
        newReceiptKeys: Set<CommandKey>,
    ): Reconciliation {

        val records = (
            newReceiptKeys.mapNotNull { store.command(it) } +
                fetchedKeys.mapNotNull { store.command(it) }
            ) + store.unsettled()

        var submitted = 0
        var deferred = 0

        // distinctBy keeps the first copy, so new-receipt rows win over fetched and unsettled
        // duplicates.
        for (record in records.distinctBy { it.key }) {
            if (record.receipt == null || record.failure == "payload_conflict") continue
            // perCommand holds the command's gate while the stored row is re-read and submitted.
            val result = perCommand(record.key) {
                // A row gone since the snapshot is counted in neither total.
                val current = store.command(record.key) ?: return@perCommand null
                submit(current)
            } ?: continue
            if (result.receiptAcceptedAt != null) {
                // Checks the pre-gate snapshot, so rows accepted before this pass aren't counted
                // again.
                if (record.receiptAcceptedAt == null) submitted += 1
            } else {
                deferred += 1
            }
        }
        return Reconciliation(receiptSubmitted = submitted, receiptDeferred = deferred)
    }

}
