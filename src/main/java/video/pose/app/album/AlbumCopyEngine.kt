package video.pose.app.album

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.app.media.playback.VerifiedOriginalByteReader.ReadMode
import video.pose.core.interval.RunKey
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayRun
import video.pose.core.media.TrackKind
import video.pose.core.util.SpeedMeter
import video.pose.core.util.toHex

/**
 * The phone's album copies: admits the import copies this phone writes of its own runs, keeping
 * room on the disk the copies share, and removes copies. [drain] walks the queued copies of paired
 * cameras' takes: it reads each take's replay manifest from [manifests], fetches its pieces with a
 * verified reader (nearby first where one serves, else the media host) into the copy directory and
 * publishes the take as one MP4 a segment.
 */
class AlbumCopyEngine internal constructor(
    private val db: PoseV2Database,
    private val authority: AlbumAuthority,
    internal val files: AlbumCopyFiles,
    /** Bytes the disk must keep free beside the copies. */
    private val floorBytes: () -> Long,
    /** The camera albums' replay manifests; null lists none. */
    private val manifests: ReplayManifestSource? = null,
    private val mediaHost: String = "media.app.example",
    /** Opens the media host's connections (a loopback origin routes them to itself). */
    private val connection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    /** Whether the camera needs the phone now (a recording start); the walk then stops. */
    private val busy: () -> Boolean = { false },
    /** Tells the album that copies changed. */
    private val changes: () -> Unit = {},
    internal val elapsedMs: () -> Long = SystemClock::elapsedRealtime,
    /** The speeds the album's rows show, fed a sample with each new piece. */
    internal val speeds: ClipTransferSpeeds? = null,
) {
    /** Copies being written now, with the bytes each still expects (a walk: the bytes it holds). */
    internal val live = ConcurrentHashMap<CopyKey, Long>()

    /** Network reads of pieces in flight, per take and asset id. */
    internal val fetching = ConcurrentHashMap<CopyKey, ConcurrentHashMap<String, Deferred<*>>>()

    /** Copy speed per take. */
    internal val rates = ConcurrentHashMap<CopyKey, SpeedMeter>()

    /** The take being watched now; its walk goes first and starts gently. */
    @Volatile internal var watched: CopyKey? = null

    /** The first manifest page each walk published, for the replay of the same take. */
    private val firstPages = ConcurrentHashMap<CopyKey, CompletableDeferred<ReplayManifestPage>>()

    /** Keys of the copies still queued at the last pass. */
    @Volatile private var waiting: Set<CopyKey> = emptySet()

    @Volatile private var deadline = Long.MAX_VALUE
    private val reserved = AtomicLong()

    suspend fun hasLiveCopies(): Boolean = live.isNotEmpty()

    /**
     * Runs [write] for an import copy of [total] bytes under [key]. The slot it gets throws
     * [ImportCopyNoRoom] once the free space, less what other live copies still expect, falls under
     * the floor; a copy that fails leaves no directory behind.
     */
    suspend fun importCopy(key: CopyKey, total: Long, write: suspend (ImportCopySlot) -> CopyKey): CopyKey {
        live[key] = total
        reserved.addAndGet(total)
        val slot = object : ImportCopySlot {
            override fun check() {
                if (files.usableBytes() - (reserved.get() - total) < floorBytes()) throw ImportCopyNoRoom()
            }
        }
        return try {
            slot.check()
            write(slot)
        } catch (failure: Throwable) {
            files.remove(key)
            throw failure
        } finally {
            live.remove(key)
            reserved.addAndGet(-total)
        }
    }

    /** Deletes the copy's files and resets its row, as an eviction does. */
    suspend fun remove(key: CopyKey) {
        check(files.remove(key)) { "copy_remove" }
        val dao = db.albumDao()
        val row = dao.copy(key.owner, key.sessionId, key.runId, key.cameraId) ?: return
        authority.clear(
            row.copy(
                state = "NONE", reason = null, wanted = false, grantJson = null, failures = 0, exchangeId = null,
                bytes = 0L, filesJson = null, doneParts = 0, totalParts = null, partial = false,
                thumbnail = false, progressJson = null, retryAtElapsedMs = 0L,
            ),
        )
        dao.deleteCopyStreams(key.owner, key.cameraId, key.sessionId, key.runId)
    }

    /** Whether a copy waits to be walked: the work a background handoff must go on with. */
    suspend fun handoff(): Boolean =
        db.albumDao().copiesIn(authority.owner, AlbumCopyState.LIVE, 1).isNotEmpty()

    /**
     * Walks the queued copies for at most [maxMs], the watched take first, then the oldest. True
     * when no copy is left queued; false when one waits (a retry, the camera's turn or the budget).
     */
    suspend fun drain(maxMs: Long): Boolean {
        draining.lock()
        deadline = elapsedMs() + maxMs
        val tried = HashSet<CopyKey>()
        try {
            while (true) {
                val rows = db.albumDao().copiesIn(authority.owner, AlbumCopyState.LIVE, 64)
                val now = elapsedMs()
                waiting = rows.mapTo(HashSet()) { it.key } - tried
                val next = rows.filter { it.key !in tried && it.retryAtElapsedMs <= now }
                    .let { ready -> ready.firstOrNull { it.key == watched } ?: ready.minByOrNull { it.queuedAt } }
                    ?: return rows.isEmpty()
                if (now >= deadline || busy()) return false
                tried += next.key
                when (walk(next)) {
                    Step.ON -> Unit
                    // The take that gave way goes on after the watched one.
                    Step.AGAIN -> tried -= next.key
                    Step.STOP -> return false
                }
            }
        } finally {
            deadline = Long.MAX_VALUE
            waiting = emptySet()
            draining.unlock()
        }
    }

    /** One drain at a time walks the copies. */
    private val draining = Mutex()

    private enum class Step { ON, AGAIN, STOP }

    private suspend fun walk(row: AlbumCopyRow): Step {
        val key = row.key
        return try {
            take(row)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            val reason = (failure as? Later)?.reason ?: failure.message ?: "copy_failed"
            if (reason == "no_space") unavailable(row, Copy.Why.NO_SPACE) else later(row, reason)
        } finally {
            firstPages.remove(key)
            live.remove(key)
            rates.remove(key)
            roomHeld.remove(key)?.let { reserved.addAndGet(-it) }
        }
    }

    private suspend fun take(row: AlbumCopyRow): Step {
        val key = row.key
        val exchange = authority.exchange(row.cameraId)?.takeUnless { authority.denies(key, it) }
            ?: return unavailable(row, Copy.Why.NOT_PAIRED)
        val source = manifests ?: return unavailable(row, Copy.Why.NETWORK)
        val run = ReplayRun(row.cameraId, RunKey(row.sessionId, row.runId))
        val pages = ArrayList<ReplayManifestPage>()
        var after: String? = null
        do {
            when (val answer = authority.lane(source, run, exchange, after)) {
                is ReplayManifestResult.Page -> {
                    pages += answer.page
                    after = answer.page.next
                }
                is ReplayManifestResult.Refused -> return unavailable(row, Copy.Why.REFUSED)
                ReplayManifestResult.Invalid -> return unavailable(row, Copy.Why.DAMAGED)
                is ReplayManifestResult.Unreachable -> return later(row, answer.reason)
            }
        } while (after != null && pages.size < MAX_PAGES)
        val first = pages.first()
        firstPages.getOrPut(key) { CompletableDeferred() }.complete(first)
        when (first.mediaState) {
            ReplayMediaState.UNAVAILABLE -> return unavailable(row, Copy.Why.NO_VIDEO)
            ReplayMediaState.PENDING -> return later(row, "processing")
            else -> Unit
        }
        val segments = pages.flatMap { page -> page.segments.filter { it.parts.isNotEmpty() }.map { it to page } }
        if (segments.isEmpty()) return unavailable(row, Copy.Why.NO_VIDEO)
        val work = Walking(
            Take(row.copy(state = AlbumCopyState.FETCHING.name, reason = null, exchangeId = exchange,
                totalParts = segments.sumOf { it.first.parts.size }), row.bytes, 0, row.failures),
            CopyProjection(first.coverageVersion, emptyList(), 0, first.mediaState.name, LISTING),
        )
        val stop = Ref.BooleanRef()
        val rate = CopyRateLine("album", "take", elapsedMs, { Log.i(TAG, it) })
        VerifiedOriginalByteReader(row.cameraId, mediaHost, { authority.revoked(key, exchange) }, { ReplayUrlRefresh.Later },
            elapsedMs, connection, maxInFlight = READ_WIDTH + 1).use { reader ->
            for ((segment, page) in segments) {
                // Each init is read through this reader, which verifies the parts against it.
                for (track in segment.tracks) {
                    val init = fetch(reader, track.init, ReadMode.PREFER_NEARBY) {}
                    val file = files.part(key, segment.ordinal, track.trackId, null)
                    if (file.length() != init.size.toLong()) withContext(Dispatchers.IO) { files.commit(file, init) }
                }
                val epoch = page.bounds.firstOrNull { it.ordinal == segment.ordinal }?.withdrawalEpoch ?: 0L
                val held = Ref.ObjectRef<CopySegment>().apply { element = (null as CopySegment?).accepting(segment, epoch) }
                val traced = Ref.IntRef()
                val tracedBytes = Ref.LongRef()
                val tracedWrite = Ref.LongRef()
                val tracedNetwork = Ref.IntRef()
                coroutineScope {
                    AlbumCopyTakeRunner(this@AlbumCopyEngine, key, work, segment.parts, LANE, page, reader, LISTING, true,
                        exchange, segment.ordinal, {}, stop, held, traced, tracedBytes, tracedWrite, tracedNetwork,
                        { part -> kept(key, segment.ordinal, part.asset) },
                        { _ ->
                            rate.window(traced.element, tracedBytes.element, tracedWrite.element)
                            traced.element = 0; tracedBytes.element = 0L; tracedWrite.element = 0L; tracedNetwork.element = 0
                        }).run(this)
                }
                if (stop.element) break
            }
        }
        rate.end()
        if (stop.element) {
            // Out of budget the progress is kept for the next slice; a revoked copy keeps nothing.
            if (elapsedMs() >= deadline && !authority.revoked(key, exchange)) save(work.row, work.projection, 0L)
            return when {
                elapsedMs() >= deadline || busy() -> Step.STOP
                givesWay(key) -> Step.AGAIN
                else -> Step.ON
            }
        }
        publish(work, first.mediaState == ReplayMediaState.TRUNCATED)
        return Step.ON
    }

    /** Writes each held segment as one MP4 and stores the copy as kept. */
    private suspend fun publish(work: Walking, partial: Boolean) {
        val row = work.row.copy
        val key = row.key
        val projection = work.projection
        val inventory = withContext(Dispatchers.IO) {
            projection.segments.map { held ->
                val video = checkNotNull(held.video) { "copy_video" }
                val audio = held.audio
                val window = held.presentation() ?: held.wholeParts() ?: error("copy_projection")
                fun parts(track: CopyTrack) = (track.firstSeq..track.lastSeq).map { seq ->
                    { files.part(key, held.ordinal, track.trackId, seq).readBytes() }
                }
                val target = files.segment(key, held.ordinal)
                val temp = File(target.parentFile, target.name + ".tmp")
                val written = try {
                    files.output(temp).use { stream ->
                        Mp4Defragmenter.write(Mp4Defragmenter.Input(
                            files.part(key, held.ordinal, video.trackId, null).readBytes(), parts(video),
                            audio?.let { files.part(key, held.ordinal, it.trackId, null).readBytes() }, audio?.let(::parts).orEmpty(),
                            window.first, window.second,
                        )) { bytes, offset, length -> stream.write(bytes, offset, length) }.also { stream.fd.sync() }
                    }
                } catch (failure: Exception) {
                    temp.delete()
                    throw failure
                }
                if (!temp.renameTo(target)) {
                    temp.delete()
                    throw AlbumCopyFiles.RenameFailed()
                }
                CopyFile(target.name, held.ordinal, written.durationUs / 1000, target.length())
            }
        }
        val kept = row.copy(state = AlbumCopyState.OFFLINE.name, reason = null, usedAt = System.currentTimeMillis(),
            doneParts = projection.parts, totalParts = projection.parts, bytes = files.size(key),
            durationMs = inventory.sumOf { it.durationMs }, partial = partial, filesJson = CopyFile.encode(inventory),
            grantJson = CopyProjection.encode(projection), progressJson = null, retryAtElapsedMs = 0L, failures = 0)
        if (authority.store(kept)) {
            // The pieces now stand in the segment files.
            projection.segments.forEach { files.parts(key, it.ordinal).deleteRecursively() }
            changes()
        }
    }

    /** Marks the copy unavailable for [why] and drops what it held. */
    private suspend fun unavailable(row: AlbumCopyRow, why: Copy.Why): Step {
        files.remove(row.key)
        authority.clear(row.copy(state = AlbumCopyState.UNAVAILABLE.name, reason = why.name, grantJson = null, filesJson = null,
            progressJson = null, retryAtElapsedMs = 0L))
        changes()
        return Step.ON
    }

    /** Counts a failed attempt and lets the copy wait before the next, longer after each failure. */
    private suspend fun later(row: AlbumCopyRow, reason: String): Step {
        Log.i(TAG, "copy later reason=$reason")
        val failures = row.failures + 1
        val current = db.albumDao().copy(row.owner, row.sessionId, row.runId, row.cameraId) ?: row
        authority.store(current.copy(failures = failures,
            retryAtElapsedMs = elapsedMs() + minOf(RETRY_MS shl minOf(failures - 1, 6), MAX_RETRY_MS)))
        return Step.ON
    }

    /** The progress of a walk, stored for the album card and a later resume. */
    internal suspend fun save(row: Take, projection: CopyProjection, delayMs: Long) {
        authority.store(row.copy.copy(state = AlbumCopyState.FETCHING.name, bytes = row.bytes, doneParts = row.parts,
            failures = row.failures, progressJson = CopyProjection.encode(projection),
            retryAtElapsedMs = if (delayMs > 0) elapsedMs() + delayMs else 0L))
    }

    /** The pieces read at once from the cloud; the nearby lab's cos-reads switch sets 1 or 2. */
    @Volatile internal var readSlots = READ_WIDTH

    internal fun readWidth(key: CopyKey): Int = readSlots

    internal fun cameraBusy(): Boolean = busy()

    internal fun changed() = changes()

    /** Out of the walk's budget, or the copy's pairing no longer admits it. */
    internal fun halted(key: CopyKey, exchange: String): Boolean =
        elapsedMs() >= deadline || authority.revoked(key, exchange)

    /** Another queued take is watched now and goes first. */
    internal fun givesWay(key: CopyKey): Boolean = watched.let { it != null && it != key && it in waiting }

    /** Bytes a started piece may take: reserves them, making room by evicting the least used kept copies. */
    internal suspend fun roomToTry(key: CopyKey, bytes: Long) {
        fun room() = files.usableBytes() - reserved.get() - bytes >= floorBytes()
        if (!room()) {
            for (old in db.albumDao().copiesIn(authority.owner, listOf(AlbumCopyState.OFFLINE.name), 16).sortedBy { it.usedAt }) {
                if (old.key != key && authority.evictForSpace(old, elapsedMs()) && room()) break
            }
            if (!room()) throw Later("no_space")
        }
        reserved.addAndGet(bytes)
        roomHeld.merge(key, bytes, Long::plus)
    }

    /** A written piece no longer needs the room reserved for it. */
    internal fun transferred(key: CopyKey, bytes: Long) {
        val back = minOf(bytes, roomHeld[key] ?: 0L)
        if (back <= 0L) return
        roomHeld.merge(key, -back, Long::plus)
        reserved.addAndGet(-back)
    }

    private val roomHeld = ConcurrentHashMap<CopyKey, Long>()

    /** Reads one asset through [reader]; any failure is a [Later] with its reason code. */
    internal suspend fun fetch(reader: VerifiedOriginalByteReader, asset: ReplayAsset, mode: ReadMode, allocated: (Long) -> Unit): ByteArray {
        val read = try {
            reader.read(asset, mode)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            throw Later(failure.message?.takeIf(VerifiedOriginalByteReader.REASON::matches) ?: "object_read_unavailable")
        } ?: throw Later("read_timeout")
        return read.use { bytes ->
            ByteArray(bytes.size).also {
                bytes.copyTo(0, it, 0, it.size)
                allocated(it.size.toLong())
            }
        }
    }

    /** A piece already on disk, when its size and hash are the asset's. */
    private fun kept(key: CopyKey, ordinal: Int, asset: ReplayAsset): ByteArray? {
        val file = files.part(key, ordinal, asset.trackId, asset.seq)
        if (file.length() != asset.sizeBytes) return null
        return file.readBytes().takeIf { toHex(VerifiedOriginalByteReader.HASH.digest(it)) == asset.sha256Hex }
    }

    /** The first manifest page the walk of [key] read, waiting up to [waitMs] for it. */
    suspend fun sharedFirstPage(key: CopyKey, waitMs: Long): ReplayManifestPage? {
        val made = CompletableDeferred<ReplayManifestPage>()
        val page = firstPages.putIfAbsent(key, made) ?: made
        return withTimeoutOrNull(waitMs) { page.await() }.also { if (it == null) firstPages.remove(key, made) }
    }

    /**
     * The bytes of [asset] this take's walk holds on disk, after its read in flight ends; null when
     * none are kept. Asking marks the take watched.
     */
    suspend fun keptBytes(key: CopyKey, asset: ReplayAsset): ByteArray? {
        watched = key
        fetching[key]?.get(asset.assetId)?.let { withTimeoutOrNull(KEPT_WAIT_MS) { it.join() } }
        return withContext(Dispatchers.IO) {
            files.copy(key).listFiles().orEmpty().mapNotNull { it.name.removePrefix("parts-").takeIf { _ -> it.name.startsWith("parts-") }?.toIntOrNull() }
                .firstNotNullOfOrNull { kept(key, it, asset) }
        }
    }

    /** A take that cannot go on now, for [reason] (a reason code such as `nearby_unavailable`). */
    class Later(val reason: String) : IOException(reason)

    /** The take's row as a walk holds it: the bytes and parts it has taken and its failure count. */
    internal data class Take(val copy: AlbumCopyRow, val bytes: Long, val parts: Int, val failures: Int)

    /** One take's walk: its row and projection as they stand, and the pieces taken and fetched. */
    internal class Walking(var row: Take, var projection: CopyProjection) {
        var taken = 0
        var fetched = 0
    }

    /** The copy's main lane: a held segment replaces its ordinal's entry in the projection. */
    internal class Lane {
        fun put(projection: CopyProjection, coverageVersion: Long, held: CopySegment, listing: String): CopyProjection =
            projection.copy(
                coverageVersion = coverageVersion,
                listing = listing,
                segments = (projection.segments.filter { it.ordinal != held.ordinal } + held).sortedBy { it.ordinal },
            )
    }

    private companion object {
        const val TAG = "PoseCopy"
        const val READ_WIDTH = 2
        const val MAX_PAGES = 64
        const val KEPT_WAIT_MS = 10_000L
        const val RETRY_MS = 10_000L
        const val MAX_RETRY_MS = 10 * 60_000L
        /** The copies are listed by the cloud's replay manifests. */
        const val LISTING = "cloud"
        val LANE = Lane()
    }
}
