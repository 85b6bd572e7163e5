package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.core.album.AlbumRunId
import video.pose.core.album.ManifestCheckAdmission
import video.pose.core.album.ManifestOutcome
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

/**
 * Decides whether a manifest may be fetched for a replay run and records what the fetch answered.
 *
 * [lane] fetches one page of an already-admitted replay; [listing] admits a manifest check
 * through the repository, reads one page and reports the generation it was asked under.
 */
class AlbumAuthority(
    val owner: String,
    private val repository: RiderAlbumRepository,
    private val scope: CoroutineScope,
) {
    /** The answer to one listing and the generation it was asked under. */
    class Asked(
        val result: ReplayManifestResult,
        val generation: Long,
    )

    /**
     * Volatile, so a seal written on another thread is seen by the next lane call without locking.
     */
    @Volatile private var sealed: Boolean = false

    /**
     * One fetch of an already-admitted replay.
     *
     * Refused with `not_admitted` when this authority is sealed or when [denies] rejects the
     * run's key for [exchangeId]. Otherwise one page is read, and whatever it answered (or
     * `cancelled` if the read did not complete) is passed to `learned` in a non-cancellable
     * context, so it is recorded even if the caller is cancelled mid-flight.
     */
    suspend fun lane(
        source: ReplayManifestSource,
        run: ReplayRun,
        exchangeId: String,
        after: String?,
    ): ReplayManifestResult {
        if (sealed) return ReplayManifestResult.Unreachable("not_admitted")

        // The key includes the run's provider, so a denial for one provider does not block the
        // same session and run under another.
        val key = CopyKey(owner = owner, sessionId = run.key.sessionId, runId = run.key.runId, provider = run.owner)
        if (denies(key, exchangeId)) return ReplayManifestResult.Unreachable("not_admitted")

        // Starts as "cancelled" so that if page throws, whether from cancellation or any other
        // failure, learned records "cancelled" while the exception still propagates to the caller.
        var result: ReplayManifestResult = ReplayManifestResult.Unreachable("cancelled")
        try {
            result = source.page(run, after)
        } finally {
            // A suspending call in a cancelled coroutine throws at once; NonCancellable lets
            // learned run to completion during cancellation.
            withContext(NonCancellable) {
                learned(run, result, exchangeId)
            }
        }
        return result
    }

    /**
     * Admits a manifest check for [run], reads one page and completes the check.
     *
     * A refused admission answers `not_admitted_<reason>` with generation 0. An admitted check is
     * always completed with [ManifestOutcome.NoAnswer], even if the read fails or is cancelled.
     * A `Refused` page is reported as `nearby_refused`.
     */
    suspend fun listing(
        source: ReplayManifestSource,
        run: ReplayRun,
        exchangeId: String,
        after: String?,
    ): Asked {
        val id = AlbumRunId(owner, run.key.sessionId, run.key.runId)
        return when (val admission = repository.beginManifestCheck(id, run.owner, exchangeId)) {
            is ManifestCheckAdmission.Refused -> Asked(
                result = ReplayManifestResult.Unreachable("not_admitted_${admission.reason.name.lowercase()}"),
                generation = 0,
            )
            is ManifestCheckAdmission.Admitted -> {
                val token = admission.token
                // If page throws, the check is completed first and the exception then leaves
                // listing; no Asked is returned.
                val raw = try {
                    source.page(run, after)
                } finally {
                    // Without NonCancellable, a listing cancelled during the read would leave its
                    // admitted check uncompleted.
                    withContext(NonCancellable) {
                        repository.completeManifestCheck(token, ManifestOutcome.NoAnswer)
                    }
                }

                val answer = when (raw) {
                    is ReplayManifestResult.Refused ->
                        ReplayManifestResult.Unreachable("nearby_refused")

                    else -> raw
                }
                Asked(answer, token.generation)
            }
        }
    }

    /** Wraps [source] so that its fetches are observed by this authority. */
    fun observing(source: ReplayManifestSource): ReplayManifestSource = ObservingSource(source)
}
