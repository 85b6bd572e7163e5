package video.pose.app.album

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.album.AlbumExecutionPhase
import video.pose.core.album.AlbumMediaState
import video.pose.core.album.AlbumTimingStatus
import video.pose.core.album.ManifestOutcome
import video.pose.core.album.ManifestRefusal
import video.pose.core.album.ManifestSummary
import video.pose.core.interval.IntervalStatus
import video.pose.core.media.ReplayBound
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayTiming

class AlbumAuthority(
    private val db: SensorDatabase,
    private val scope: CoroutineScope,
    private val binding: BoundMedia,
    private val index: AlbumIndex,
    private val files: AlbumCopyFiles,
    private val changed: () -> Unit,
    val owner: String,
    private val grants: HomeGrantBroker,
    private val fetch: suspend (cameraId: String, artifactId: String, downloadBase: String?, activeSessionJwt: String) -> ByteArray,
) {
    private val rows = Mutex()
    private val denied = mutableSetOf<CopyKey>()
    private val readers = HashMap<CopyKey, Int>()
    private val ending = Any()

    private class Held(val exchangeId: String?, val grant: CopyProjection)

    private class Live(val generation: Long, var requests: Long = 0, var outstanding: Int = 0, var job: Job? = null)

    class Asked(val result: ReplayManifestResult, val generation: Long)

    enum class LiveDenial { REFUSED }

    private class Pending(val reason: Copy.Why?)

    // Gives up while a reader still holds the copy; otherwise bars new readers,
    // deletes the copy's files and resets its row.
    private suspend fun finishEviction(intent: AlbumCopyRow): Boolean {
        /**
         * Reading the reader count and adding the key to denied happen under one lock, so no other
         * block holding this lock runs between the check and the bar.
         */
        synchronized(ending) {
            // A key with no entry in readers counts as zero readers.
            if ((readers[intent.key] ?: 0) > 0) return false
            denied += intent.key
            evicted(intent.key)
        }
        /**
         * A failed delete returns false before the row is reset, leaving the key in denied and the
         * row unchanged.
         */
        files.copy(intent.key).takeIf(File::exists)?.let { if (!it.deleteRecursively()) return false }
        /**
         * Every field is reset, so the row keeps no grant, files, manifest or checksum, and its
         * generation drops to zero.
         */
        dao.putCopy(
            intent.copy(
                state = "NONE",
                reason = null,
                pinned = false,
                grantJson = null,
                attempts = 0,
                exchangeId = null,
                bytes = 0L,
                filesJson = null,
                complete = false,
                verified = false,
                error = null,
                checksum = null,
                manifestJson = null,
                expiresAt = 0L,
                generation = 0,
            ),
        )
        dao.deleteCopyStreams(owner, intent.cameraId, intent.sessionId, intent.runId)
        changed()
        return true
    }

    suspend fun clear(row: AlbumCopyRow) {
        rows.withLock {
            val current = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
            // A row already in EVICTING is left alone, so this write cannot overwrite a reset in
            // progress.
            if (current?.state == "EVICTING") return@withLock
            // Only rows without a grant or files may be stored here; anything else throws, and
            // withLock still releases the mutex.
            require(row.grantJson == null && row.filesJson == null)
            dao.putCopy(row)
        }
    }

    suspend fun retainUnavailable(row: AlbumCopyRow, reason: Copy.Why) {
        fence(listOf(row), reason)
    }

    companion object {
        /**
         * Only these exact status and code pairs map to a specific refusal; any other refusal
         * becomes OTHER, and Unreachable or Invalid give NoAnswer.
         */
        internal fun outcome(result: ReplayManifestResult): ManifestOutcome = when (result) {
            is ReplayManifestResult.Page -> ManifestOutcome.Served(summary(result.page))
            is ReplayManifestResult.Refused -> ManifestOutcome.Refused(
                if (result.status == 403 && result.code == "not_paired") {
                    ManifestRefusal.NOT_PAIRED
                } else if (result.status == 403 && result.code == "not_run_rider") {
                    ManifestRefusal.NOT_RUN_RIDER
                } else if (result.status == 404 && result.code == "unknown_run") {
                    ManifestRefusal.UNKNOWN_RUN
                } else {
                    ManifestRefusal.OTHER
                },
            )

            is ReplayManifestResult.Unreachable,
            ReplayManifestResult.Invalid,
            -> ManifestOutcome.NoAnswer
        }

        internal fun summary(page: ReplayManifestPage): ManifestSummary {
            val refused = page.bounds.count { it.timing == ReplayTiming.UNTRUSTED }
            // Order matters: with 2 of 3 bounds untrusted the result is PARTLY_REFUSED even if
            // another bound is pending. With no bounds and no reason, the result is NOT_STATED.
            val timing = when {
                page.reason == "timing_untrusted" -> AlbumTimingStatus.REFUSED
                refused > 0 && refused == page.bounds.size -> AlbumTimingStatus.REFUSED
                refused > 0 -> AlbumTimingStatus.PARTLY_REFUSED
                page.bounds.any { it.timing == ReplayTiming.PENDING } -> AlbumTimingStatus.PENDING
                page.bounds.any { it.timing.playable } -> AlbumTimingStatus.VERIFIED
                else -> AlbumTimingStatus.NOT_STATED
            }
            // finalEmpty needs at least one bound, because all() is true on an empty list.
            return ManifestSummary(
                mediaState = AlbumMediaState.ofWire(page.mediaState.name.lowercase()),
                mediaReason = page.reason,
                truncationReason = page.truncation?.reason,
                timingFiltered = page.bounds.any(ReplayBound::trimmed),
                parts = page.segments.any { it.parts.isNotEmpty() },
                timing = timing,
                execution = AlbumExecutionPhase.ofStatus(page.status.name),
                finalEmpty = page.status in setOf(
                    IntervalStatus.CANCELLED,
                    IntervalStatus.ENDED,
                    IntervalStatus.EXPIRED,
                ) && page.bounds.isNotEmpty() &&
                    page.bounds.all { it.provesNoVideo } && page.segments.all { it.parts.isEmpty() },
            )
        }
    }
}
