package video.pose.app.album.imports

import kotlin.jvm.internal.Ref

/**
 * A job that failed at the retired duration limit is flipped back to ACTIVE
 * with its attempt count raised, and [recovered] is set.
 */
internal class RecoverStaleJob(
    private val engine: ImportEngine,
    private val row: ImportJobRow,
    private val recovered: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        // Re-reads the stored job so a status changed since row was read is respected.
        val live = engine.dao.job(engine.owner, row.id) ?: return
        // Any other status or failure leaves the job and recovered untouched.
        if (live.status != ImportJobStatus.FAILED.key ||
            !ImportFailure.retiredDurationLimit(live.failure)
        ) return
        val updated = live.copy(
            status = ImportJobStatus.ACTIVE.key,
            attempt = live.attempt + 1,
            changedAtMs = engine.wallMs(),
        )
        engine.dao.put(updated)
        recovered.element = true
    }
}
