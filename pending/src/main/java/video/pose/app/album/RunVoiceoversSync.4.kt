package video.pose.app.album

class RunVoiceoversSync(
    private val owner: String,
    private val wallMs: () -> Long,
    private val threadGate: suspend (RunVoiceoverRow) -> ThreadCreateGate,
    private val onRefused: () -> Unit,
) {

    private suspend fun push(fence: Fence): Boolean {
        var rounds = 0
        // At most 10 rounds of 20 rows; only running out of rounds, not an empty batch, reaches
        // poke().
        while (rounds++ < 10) {
            if (!valid(fence)) return false
            val mine = dao.scopeRows(owner).filter {
                it.dirty && !it.failed && it.retryAtMs <= wallMs() &&
                    it.state != "DRAFT" && ownedBy(it, fence.principal)
            }
            // Live rows without a seq yet wait while the thread gate holds them;
            // deleted rows and rows that already have a seq always go through.
            val ready = mine.filter { row -> row.deleted || row.seq > 0L || !threadGate(row).hold }
            val batch = ready.take(20)
            if (batch.isEmpty()) return true
            for (asked in batch) {
                when {
                    asked.deleted && asked.seq > 0 -> if (!removeOne(asked, fence)) return false
                    // A deleted row that was never sent is removed locally only.
                    asked.deleted && asked.sentAtMs == null -> guarded(fence) {
                        dao.delete(asked.owner, asked.riderId, asked.sessionId, asked.runId, asked.id)
                    }
                    else -> {
                        val reached = createOne(asked, fence)
                        // Reread after the attempt so onRefused fires for a row left failed, even
                        // when createOne returned true.
                        dao.row(asked.owner, asked.riderId, asked.sessionId, asked.runId, asked.id)
                            ?.takeIf { it.failed }?.let { onRefused() }
                        if (!reached) return false
                    }
                }
            }
        }
        poke()
        return true
    }
}
