/*
 * Scans a locally copied clip for saved targets and stores suggested trim ranges per clip and
 * camera. A request passes an owner check and then runs under one mutex, so only one scan runs at
 * a time. A scan is skipped when no targets are saved, when a finished row matches the current
 * target version, or when the hot or busy checks report true. A scan runs only when the copy
 * lookup returns segments. Each segment's file is scanned, its observations are mapped to stream
 * PTS, and they are padded and merged into ranges tagged with the segment's stream id.
 */
package video.pose.app.album

import video.pose.core.target.TargetObservation
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.target.TargetSettings
import video.pose.core.target.TargetInterval
import video.pose.core.target.TargetIntervals
import video.pose.core.target.TargetProfile
import video.pose.core.util.toHex

/**
 * Converts clip-local observation timestamps into stream PTS.
 * Returns null when the observation starts outside the clip.
 */
internal fun ClipPlaybackSource.observed(observation: TargetObservation): TargetObservation? {
    // For example, with startUs 10_000_000, durationUs 5_000_000 and no PTS mapping, an
    // observation from 4_000_000 to 7_000_000 becomes 14_000_000 to 15_000_000, because the end is
    // clamped to the clip.
    if (observation.timeUs < 0 || observation.timeUs >= durationUs) return null
    val sourceStart = sourcePtsUs(observation.timeUs) ?: (startUs + observation.timeUs)
    val sourceEnd = sourcePtsUs(observation.endUs) ?: (startUs + observation.endUs.coerceAtMost(durationUs))
    // Forcing the end one microsecond past the start keeps every returned span non-empty.
    return observation.copy(
        timeUs = sourceStart,
        endUs = sourceEnd.coerceAtLeast(sourceStart + 1),
    )
}

class ClipTargetScanner(
    private val owner: String,
    private val trims: RoomClipTrims,
    private val targets: suspend () -> Map<String, TargetSettings.SavedTarget>,
    private val copy: suspend (CopyKey) -> List<ScanSegment>?,
    private val scan: suspend (File, Map<String, TargetSettings.SavedTarget>) ->
        Map<String, List<TargetObservation>>,
    private val hot: () -> Boolean = { false },
    private val busy: () -> Boolean = { false },
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher,
) {
    // The supervisor is a child of the parent's job, so cancelling the parent stops every scan,
    // while one failing scan leaves the others running.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
    private val single = Mutex()
    // A failed trim gets one retry per (clip, camera) for the life of this scanner.
    private val retried = HashSet<TrimKey>()

    fun request(key: CopyKey): Job = scope.launch {
        if (key.owner != owner) return@launch
        try {
            // The lock makes the read of the held row, the scan and the write happen as one step
            // per request, and it also guards the retried set.
            single.withLock { consider(key) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the job still stops; only other failures are dropped.
            throw e
        } catch (e: Exception) {
            // Failures are dropped.
        }
    }

    fun resume(): Job = scope.launch {
        try {
            // Each row is handed to request, which launches its own job in the scope, so this job
            // does not wait for those scans.
            trims.interrupted().forEach { row ->
                request(CopyKey(owner, row.clip.sessionId, row.clip.runId, row.cameraId))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are dropped.
        }
    }

    private suspend fun consider(copyKey: CopyKey) {
        val selected = targets()
        if (selected.isEmpty()) return
        val key = TrimKey(ClipKey(copyKey.sessionId, copyKey.runId), copyKey.cameraId)
        val version = version(selected.values.map { it.profile })
        val held = trims.row(key)
        // A row counts as finished only if it is not mid-scan and was produced with the same
        // target version; any change to the saved profiles makes it stale.
        val finished = held != null &&
            held.state != ClipTrim.State.SCANNING.stored &&
            held.algorithmVersion == version
        if (finished) {
            // Finished rows return here unless they failed and have not been retried yet.
            if (held.state != ClipTrim.State.FAILED.stored || key in retried) return
        }
        if (hot() || busy()) return
        val segments = copy(copyKey) ?: return
        // The retry is recorded only once segments exist, so a missing copy does not use up the
        // one retry.
        if (finished) retried.add(key)
        trims.scanning(key, version)
        try {
            val result = suggest(segments, selected)
            trims.scanned(key, version, result, null)
        } catch (e: ScanPostponed) {
            // Put back the held outcome unless it was itself mid-scan.
            trims.restore(
                key,
                held?.takeIf { it.state != ClipTrim.State.SCANNING.stored },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed scan stores no ranges and keeps the message, or the class name when the
            // message is null.
            trims.scanned(key, version, emptyList(), e.message ?: e.javaClass.simpleName)
        }
    }

    private suspend fun suggest(
        segments: List<ScanSegment>,
        selected: Map<String, TargetSettings.SavedTarget>,
    ): List<TrimRange> {
        val out = mutableListOf<TrimRange>()
        segments.forEach { segment ->
            // Segments without a playback source contribute nothing.
            val source = segment.source ?: return@forEach
            // The range spans the segment in stream PTS, the same time base that observed
            // produces.
            val range = listOf(TargetInterval(source.startUs, source.startUs + source.durationUs))
            val perTarget = scan(segment.file, selected).values.map { observed ->
                observed.mapNotNull { source.observed(it) }
            }
            val local = bands(perTarget, range)
            out += local.map { TrimRange(source.streamId, it.fromUs, it.toUs) }
        }
        return out
    }

    companion object {
        // Prefix of every algorithm version string.
        const val GENERATION = 2
        /**
         * PRE_US, POST_US and MISS_US are passed to TargetIntervals.select as the padding before,
         * the padding after and the gap limit, all in microseconds.
         */
        const val PRE_US = 3_000_000L
        const val POST_US = 3_000_000L
        const val MISS_US = 2_000_000L

        // Each target's observations become padded windows within the range;
        // the windows of all targets are then merged into one union.
        fun bands(
            perTarget: Collection<List<TargetObservation>>,
            range: List<TargetInterval>,
        ): List<TargetInterval> {
            val windows = buildList {
                perTarget.forEach { spans ->
                    addAll(
                        TargetIntervals.select(
                            spans,
                            range,
                            PRE_US,
                            POST_US,
                            MISS_US,
                        ),
                    )
                }
            }
            return TargetIntervals.union(windows, range)
        }

        fun version(profiles: Collection<TargetProfile>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Sorting the profile lines makes the digest independent of map order; the result
            // reads as "2:" plus the first 16 hex characters of the hash.
            profiles.map {
                "${it.profileId}|${it.imageSha256}|${it.personBox}|${it.upperBox}|${it.lowerBox}|${it.algorithmVersion}"
            }.sorted().forEach { digest.update("$it\n".toByteArray()) }
            // Raising GENERATION changes every version string, so every finished row is scanned
            // again.
            return "$GENERATION:${digest.digest().toHex().take(16)}"
        }

        internal fun offlineSegments(
            db: PoseV2Database,
            files: AlbumCopyFiles,
        ): suspend (CopyKey) -> List<ScanSegment>? = { key ->
            db.albumDao().copy(key.owner, key.sessionId, key.runId, key.cameraId)
                ?.takeIf { it.state == "OFFLINE" }
                ?.let { row ->
                    val projection = CopyProjection.decode(row.grantJson)
                    // An undecodable files list yields null, so consider returns without scanning.
                    val source = CopyFile.decode(row.filesJson) ?: return@let null
                    // Follower files are skipped; driver files are scanned in ordinal order.
                    val drivers = source.filterNot { it.follower }.sortedBy { it.ordinal }
                    val segments = drivers.map { media ->
                        ScanSegment(
                            file = File(files.copy(key), media.name),
                            source = media.playbackSource(projection),
                        )
                    }
                    // Scan only when every driver file is present locally.
                    segments.takeIf { it.isNotEmpty() && it.all { segment -> segment.file.isFile } }
                }
        }
    }
}
