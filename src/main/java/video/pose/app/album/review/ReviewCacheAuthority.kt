/*
 * Keeps verified on-disk copies of channel review outputs and admits every read of them, with each
 * use tied to a numbered read attempt that can be fenced or retired. A conflated kick channel
 * drives a background pass that lists the account's work rows and copies each one: page the
 * manifest, check the cache id, write one FINAL file per segment, then record the row state. open
 * runs begin, loadSnapshot and admit, then registers one Locator per final file in the
 * lock-guarded registry and hands out content URIs that providerReadOnIo resolves into
 * ProviderReads tracked in activeReads. invalidate and retire fence attempts, and every guard or
 * current check made later sees that fence, so stale locators and reads are dropped or fail.
 */
package video.pose.app.album.review

import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import video.pose.app.album.ReviewCacheFiles
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.ReplayAsset
import video.pose.core.media.TrackKind
import video.pose.core.util.toHex

// Maps a source timestamp to its position, in milliseconds, within the concatenation of the
// moment ranges. Returns null if a range is invalid or no range holds the timestamp.
fun reviewMomentPosition(
    ranges: List<ReviewMomentRange>,
    streamId: String,
    sourcePtsUs: Long,
): Long? {
    // Holds the summed length of the earlier ranges; e.g. ranges [0, 2_000_000) and, on stream B,
    // [5_000_000, 8_000_000) put B's 6_000_000 at 2_000_000 + 1_000_000 = 3_000_000 µs, so the
    // result is 3000 ms.
    var consumedUs = 0L
    ranges.forEach { range ->
        if (range.fromUs < 0L || range.toUs <= range.fromUs) return null
        // The end is exclusive, so a timestamp equal to toUs only matches a later range that
        // starts there.
        if (range.streamId == streamId && sourcePtsUs >= range.fromUs && sourcePtsUs < range.toUs) {
            // addExact throws ArithmeticException on overflow instead of wrapping.
            val selected = Math.addExact(consumedUs, sourcePtsUs - range.fromUs)
            // The value is non-negative here, so the division truncates to whole milliseconds.
            return selected / 1_000L
        }
        consumedUs = Math.addExact(consumedUs, range.toUs - range.fromUs)
    }
    return null
}

/**
 * Serves as the copy reader's stop test: the copying coroutine must still be active and the
 * attempt still current.
 */
internal fun allowed(caller: CoroutineContext, authority: ReviewCacheAuthority, active: ReviewReadAttempt): Boolean =
    caller.isActive && authority.current(active)

// A cache write also needs the storage floor left free.
internal fun writeAllowed(authority: ReviewCacheAuthority, caller: CoroutineContext, active: ReviewReadAttempt): Boolean =
    allowed(caller, authority, active) && authority.files.usableBytes() >= authority.floorBytes()

/**
 * Gate of the review cache: begins and retires read attempts on review sources, keeps verified copies
 * of channel review outputs in [files] (one FINAL file per segment: its video init followed by its
 * parts), and admits every read of them, including AlbumShareProvider's.
 */
class ReviewCacheAuthority internal constructor(
    private val dao: ReviewCacheDao,
    internal val files: ReviewCacheFiles,
    internal val media: ReviewCacheMediaPort,
    private val owner: String,
    internal val applicationId: String,
    private val mediaHost: String,
    private val currentScope: () -> ReviewChannelScope?,
    internal val floorBytes: () -> Long,
    scope: CoroutineScope,
    internal val elapsedMs: () -> Long = ElapsedRealtimeClock,
    private val wallMs: () -> Long = WallClock,
    private val speedLine: (String) -> Unit = {},
) {
    // Signals a classified failure inside the authority; open turns it into a Failed answer and
    // copy turns it into a row state.
    class Failure internal constructor(val reason: ReviewReadFailure) : Exception(reason.name)

    // One per final file of an opened session, stored in registry under its random id; expires is
    // an elapsedMs deadline, mint is the attempt that opened it, and frozen holds the final rows
    // only for PLAYER and COMPARE sessions.
    internal class Locator(
        val id: String,
        val source: ReviewReadSource,
        val cacheId: String,
        val fileId: String,
        val expires: Long,
        val mint: ReviewReadAttempt,
        val purpose: ReviewReadPurpose,
        val frozen: List<ReviewCacheFileRow>?,
    )

    internal class Admitted(val row: ReviewCacheCopyRow, val finals: List<ReviewCacheFileRow>)

    // Builds finals and digest once, at construction, from every page loaded for one source.
    internal class Snapshot(val source: ReviewReadSource.Channel, val pages: List<ReviewMediaPage>) {
        // One final file per segment with parts: its video track's init, then that track's parts.
        val finals: List<Pair<ReviewMomentRange, List<ReplayAsset>>> =
            pages.flatMap { it.page.segments }.filter { it.parts.isNotEmpty() }.map { segment ->
                val track = segment.tracks.firstOrNull { it.kind == TrackKind.VIDEO } ?: segment.tracks.first()
                // Orders the chosen track's parts by seq, so bytes in the final file follow
                // sequence order.
                val parts = segment.parts.filter { it.trackId == track.trackId }.sortedBy { it.seq }
                // With no known end, it adds the part durations converted from track ticks to µs;
                // e.g. three parts of 90_000 ticks at timescale 90_000 add 3_000_000 µs. Each
                // part's division truncates separately.
                val end = segment.toUs ?: (segment.fromUs + parts.sumOf { it.durationTicks * 1_000_000L / track.timescale })
                // The init asset comes first, which copyFinal relies on when it pairs written
                // parts with assets and takes the track of the first asset.
                ReviewMomentRange(segment.streamId, segment.fromUs, end) to (listOf(track.init) + parts.map { it.asset })
            }
        /**
         * Covers every range and each asset's id and hash in order, so any change to them changes
         * the digest and therefore the cache id.
         */
        val digest: String = hash(finals.joinToString("\n") { (range, assets) ->
            "${range.streamId} ${range.fromUs} ${range.toUs} " + assets.joinToString(" ") { "${it.assetId}:${it.sha256Hex}" }
        })
    }

    /** An open read of one cached file, served by AlbumShareProvider until closed. */
    internal class ProviderRead(
        val sizeBytes: Long,
        val displayName: String,
        private val amount: FileChannel,
        val current: () -> Boolean,
        private val release: () -> Unit,
        private val cleanup: ReadCleanup.Ticket,
    ) : AutoCloseable {
        /**
         * Makes close run once, even when invalidate and the provider both close the same read.
         */
        private val closed = AtomicBoolean()

        // 0 at the end of the file.
        fun read(offset: Long, size: Int, data: ByteArray): Int {
            // Each read rechecks currency, so a fenced attempt stops reads on a lease that has not
            // been closed yet.
            if (!current()) throw IOException("review_stale")
            // Any negative count becomes 0.
            return FileChannelReadAt(amount)(ByteBuffer.wrap(data, 0, size), offset).coerceAtLeast(0)
        }

        override fun close() {
            // Closes the channel through the ticket, which frees its slot, and runs release even
            // if that close throws.
            if (closed.compareAndSet(false, true)) try { cleanup.finish { amount.close() } } finally { release() }
        }
    }

    /** Bounds the open provider reads; each ticket's cleanup runs once and frees its place. */
    internal class ReadCleanup(private val limit: Int) {
        /**
         * Counts the outstanding tickets.
         */
        private val open = AtomicInteger()

        /**
         * Increments before comparing and undoes the increment on overflow, so racing callers
         * never hold more than limit tickets; with limit 16, a 17th reserve sees 17, steps back to
         * 16 and gets null.
         */
        fun reserve(): Ticket? =
            if (open.incrementAndGet() > limit) { open.decrementAndGet(); null } else Ticket()

        inner class Ticket {
            private val done = AtomicBoolean()
            // Both ProviderRead.close and the failure path of providerReadOnIo may call this; only
            // the first call runs block and frees the slot.
            fun finish(block: () -> Unit) {
                if (done.compareAndSet(false, true)) try { block() } finally { open.decrementAndGet() }
            }
        }
    }

    // A plain HashMap, so every access here goes through synchronized(registry).
    internal val registry = HashMap<String, Locator>()
    internal val readSequence = AtomicLong()
    // Keyed by ids from readSequence; invalidate closes any entry that is no longer current.
    internal val activeReads = ConcurrentHashMap<Long, ProviderRead>()
    // Gives each attempt a strictly increasing ordinal, stored in the copy and file rows.
    private val attempts = AtomicLong()
    // Holds the attempts that were begun and not retired, so invalidate can fence them.
    private val live: MutableSet<ReviewReadAttempt> = ConcurrentHashMap.newKeySet()
    // Ranges from the latest successful admit of each source, used by knownMomentPosition.
    private val moments = ConcurrentHashMap<ReviewReadSource, List<ReviewMomentRange>>()
    // Conflated: kicks sent while a pass runs collapse into a single further pass.
    private val kicks = Channel<Unit>(Channel.CONFLATED)

    init {
        // Runs one pass per kick on IO; any exception other than cancellation is dropped, so the
        // loop keeps running.
        scope.launch(Dispatchers.IO) {
            for (kick in kicks) try { pass() } catch (cancel: CancellationException) { throw cancel } catch (_: Exception) {}
        }
    }

    internal fun begin(source: ReviewReadSource): ReviewReadAttempt {
        // Only Channel sources need a current scope to start; other sources always begin.
        if (source is ReviewReadSource.Channel && !media.current(source.scope)) throw Failure(ReviewReadFailure.STALE)
        return ReviewReadAttempt(source, attempts.incrementAndGet()).also { live.add(it) }
    }

    internal fun current(attempt: ReviewReadAttempt): Boolean {
        val source = attempt.source
        // retire and invalidate both set the fence, and a Channel source also goes stale once its
        // scope stops being current.
        return !attempt.retired.get() && !attempt.fence.value &&
            (source !is ReviewReadSource.Channel || media.current(source.scope))
    }

    internal fun guard(attempt: ReviewReadAttempt) {
        if (!current(attempt)) throw Failure(ReviewReadFailure.STALE)
    }

    internal fun retire(attempt: ReviewReadAttempt) {
        if (attempt.retired.compareAndSet(false, true)) {
            // Sets the fence as well, so holders of the shared fence, such as the read session,
            // see the retirement.
            attempt.fence.value = true
            live.remove(attempt)
        }
    }

    // Fences every live attempt on the invalidated sources, then drops their locators and reads.
    internal fun invalidate(invalidation: ReviewReadInvalidation) {
        // Identity matches every live attempt; Channel matches on account and channel id across
        // all generations; Source needs an equal source.
        live.filter { attempt ->
            val source = attempt.source
            when (invalidation) {
                ReviewReadInvalidation.Identity -> true
                is ReviewReadInvalidation.Channel -> source is ReviewReadSource.Channel &&
                    source.scope.principal.accountId == invalidation.accountId && source.scope.channelId == invalidation.channelId
                is ReviewReadInvalidation.Source -> source == invalidation.source
            }
        }.forEach { it.fence.value = true }
        // Drops every locator whose mint is not current for any reason, not only those fenced just
        // above.
        synchronized(registry) { registry.values.removeAll { !current(it.mint) } }
        // Closing also runs each read's release, which removes it from activeReads.
        activeReads.values.filter { !it.current() }.forEach { it.close() }
    }

    internal suspend fun loadSnapshot(source: ReviewReadSource.Channel, attempt: ReviewReadAttempt): Snapshot {
        val pages = ArrayList<ReviewMediaPage>()
        var cursor: ReviewMediaCursor? = null
        // The do-while always loads at least one page, which cacheIdOf's pages.first() needs.
        do {
            val page = when (val answer = media.manifest(source.scope, source.key, cursor)) {
                is ReviewAnswer.Ready -> answer.value
                is ReviewAnswer.Pending -> throw Failure(ReviewReadFailure.PENDING)
                ReviewAnswer.Stale -> throw Failure(ReviewReadFailure.STALE)
                ReviewAnswer.Unavailable -> throw Failure(ReviewReadFailure.UNAVAILABLE)
                is ReviewAnswer.Refused -> throw Failure(ReviewReadFailure.REFUSED)
                ReviewAnswer.Invalid -> throw Failure(ReviewReadFailure.INVALID)
            }
            // Checked after each page, so a fenced attempt stops paging early.
            guard(attempt)
            pages += page
            cursor = page.next
            // The page count is capped by the same limit as the final count, tested on each page.
            if (pages.size > MAX_FINALS) throw Failure(ReviewReadFailure.UNSUPPORTED)
        } while (cursor != null)
        val snapshot = Snapshot(source, pages)
        // Pages whose segments have no parts yet mean the output is not ready to copy.
        if (snapshot.finals.isEmpty()) throw Failure(ReviewReadFailure.PENDING)
        if (snapshot.finals.size > MAX_FINALS) throw Failure(ReviewReadFailure.UNSUPPORTED)
        return snapshot
    }

    // A copy is named by its whole output identity, so a changed output is a new copy.
    private fun cacheIdOf(snapshot: Snapshot): String {
        // The first page's output stands for the whole snapshot.
        val output = snapshot.pages.first().output
        val scope = snapshot.source.scope
        val key = snapshot.source.key
        // Joins the fields with NUL before hashing; the generation and digest are included, so a
        // new scope generation or any changed asset gives a new id.
        return hash(listOf(owner, scope.principal.accountId, scope.channelId, scope.generation, key.run.riderId, key.run.sessionId,
            key.run.runId, key.cameraId, output.target.owner, output.compositionId, output.coverageVersion, snapshot.digest).joinToString("\u0000"))
    }

    // Compares the source identity only; the output and digest are covered by the cache id.
    private fun sameSource(row: ReviewCacheCopyRow, source: ReviewReadSource.Channel): Boolean =
        row.accountId == source.scope.principal.accountId && row.channelId == source.scope.channelId &&
            row.generation == source.scope.generation && row.riderId == source.key.run.riderId &&
            row.sessionId == source.key.run.sessionId && row.runId == source.key.run.runId && row.cameraId == source.key.cameraId

    // Keeps (or, when wanted, asks for) the copy of this snapshot; a failed copy that is wanted again is queued anew.
    internal suspend fun retain(snapshot: Snapshot, attempt: ReviewReadAttempt, wanted: Boolean): ReviewCacheCopyRow = io {
        val cacheId = cacheIdOf(snapshot)
        val existing = dao.copy(owner, cacheId)
        // Checked after the lookup, so a fenced attempt neither inserts nor updates a row.
        guard(attempt)
        val now = wallMs()
        when {
            existing == null -> {
                val output = snapshot.pages.first().output
                val scope = snapshot.source.scope
                val key = snapshot.source.key
                // Stored as [streamId, fromUs, toUs] arrays in final order; ranges() reads them
                // back by position.
                val ranges = JsonArray(snapshot.finals.map { (range, _) ->
                    buildJsonArray { add(range.streamId); add(range.fromUs); add(range.toUs) }
                }).toString()
                ReviewCacheCopyRow(owner, cacheId, scope.principal.accountId, scope.channelId, scope.generation, key.run.riderId,
                    key.run.sessionId, key.run.runId, key.cameraId, output.target.owner, output.compositionId, output.coverageVersion,
                    output.coverageVersion.toString(), snapshot.digest, ranges, output.outputToken, attempt.ordinal,
                    scope.principal.bindingVersion, scope.principal.identityEpoch, scope.selectionEpoch, QUEUED, wanted, null, now, now,
                ).also { dao.insertCopy(it) }
            }
            // Re-queues a failed copy and marks it wanted; a row that is already wanted and not
            // FAILED, or a call with wanted false, returns the row unchanged.
            wanted && (!existing.wanted || existing.state == FAILED) ->
                existing.copy(wanted = true, state = if (existing.state == FAILED) QUEUED else existing.state, failure = null, changedAtMs = now)
                    .also { dao.updateCopy(it) }
            else -> existing
        }
    }

    // Malformed JSON throws; open maps that to INVALID through its generic catch.
    private fun ranges(row: ReviewCacheCopyRow): List<ReviewMomentRange> =
        Json.parseToJsonElement(row.manifestJson).jsonArray.map { item ->
            val range = item.jsonArray
            ReviewMomentRange(range[0].jsonPrimitive.content, range[1].jsonPrimitive.long, range[2].jsonPrimitive.long)
        }

    /** Admits [source]'s complete copy [expectedCacheId] under [active]: its verified final files, all present. */
    internal suspend fun admit(source: ReviewReadSource, expectedCacheId: String, active: ReviewReadAttempt): Admitted {
        // Guards before any IO.
        guard(active)
        // No row yet for this cache id means the copy has not been queued or created.
        val row = io { dao.copy(owner, expectedCacheId) } ?: throw Failure(ReviewReadFailure.PREPARING)
        // A row with the same id but another source identity, or any non-Channel source, is
        // treated as stale.
        if (source !is ReviewReadSource.Channel || !sameSource(row, source)) throw Failure(ReviewReadFailure.STALE)
        when (row.state) {
            READY -> Unit
            FAILED -> throw Failure(ReviewReadFailure.UNAVAILABLE)
            else -> throw Failure(ReviewReadFailure.PREPARING)
        }
        val ranges = ranges(row)
        // Keeps only final rows whose files are present on disk at their recorded size.
        val finals = io { dao.finalFiles(owner, row.cacheId).filter { files.present(it.relativePath, it.sizeBytes) } }
        // A missing or resized final makes the count differ from the stored ranges, so the copy is
        // unreadable.
        if (finals.size != ranges.size) throw Failure(ReviewReadFailure.UNAVAILABLE)
        // Rechecks after the IO, since the attempt may have been fenced meanwhile.
        guard(active)
        moments[source] = ranges
        return Admitted(row, finals)
    }

    /**
     * Opens the complete copy of [source]'s current output for [purpose]: one provider URI per final file,
     * valid while the session stays open and current. A copy not yet complete answers PREPARING.
     */
    internal suspend fun open(source: ReviewReadSource, purpose: ReviewReadPurpose): ReviewReadAnswer {
        // A failed begin returns early, leaving nothing to retire.
        val attempt = try { begin(source) } catch (failure: Failure) { return ReviewReadAnswer.Failed(failure.reason) }
        return try {
            val channel = source as? ReviewReadSource.Channel ?: throw Failure(ReviewReadFailure.UNSUPPORTED)
            // A changed output hashes to a new cache id that has no row yet, so admit answers
            // PREPARING and the catch below kicks a copy pass.
            val admitted = admit(source, cacheIdOf(loadSnapshot(channel, attempt)), attempt)
            // Held purposes never expire and freeze the final list; providerReadOnIo also serves
            // them only to this process's uid.
            val held = purpose == ReviewReadPurpose.PLAYER || purpose == ReviewReadPurpose.COMPARE
            // Other locators expire LOCATOR_TTL_MS = 600_000 ms (10 minutes) after now on the
            // elapsed clock.
            val expires = if (held) Long.MAX_VALUE else elapsedMs() + LOCATOR_TTL_MS
            val ranges = moments.getValue(source)
            val locators = admitted.finals.map {
                Locator(UUID.randomUUID().toString(), source, admitted.row.cacheId, it.fileId, expires, attempt, purpose,
                    admitted.finals.takeIf { held })
            }
            // Guarding inside the lock orders this with invalidate's sweep, which takes the same
            // lock: either the fence is seen here, or the sweep runs later and removes these
            // locators.
            synchronized(registry) {
                guard(attempt)
                locators.forEach { registry[it.id] = it }
            }
            val readFiles = admitted.finals.mapIndexed { index, file ->
                ReviewReadFile(file.fileId, Uri.parse("content://$applicationId.albumshare/read/${locators[index].id}/${file.fileId}"),
                    file.sizeBytes, "Review ${file.ordinal + 1}.mp4", file.ordinal, (ranges[index].toUs - ranges[index].fromUs) / 1_000L)
            }
            // Closing the session removes its locators and retires the attempt.
            ReviewReadAnswer.Ready(ReviewReadSession(admitted.row.cacheId, attempt, readFiles, attempt.fence) {
                synchronized(registry) { locators.forEach { registry.remove(it.id) } }
                retire(attempt)
            })
        } catch (cancel: CancellationException) {
            retire(attempt)
            throw cancel
        } catch (failure: Failure) {
            retire(attempt)
            // A refusal fences every live attempt on this source; PREPARING asks the worker to
            // copy.
            if (failure.reason == ReviewReadFailure.REFUSED) invalidate(ReviewReadInvalidation.Source(source))
            if (failure.reason == ReviewReadFailure.PREPARING) kick()
            ReviewReadAnswer.Failed(failure.reason)
        } catch (_: Exception) {
            retire(attempt)
            ReviewReadAnswer.Failed(ReviewReadFailure.INVALID)
        }
    }

    // Null until the source has been admitted, or when reviewMomentPosition finds no match.
    internal fun knownMomentPosition(source: ReviewReadSource, streamId: String, sourcePtsUs: Long): Long? =
        moments[source]?.let { reviewMomentPosition(it, streamId, sourcePtsUs) }

    /** Resolves a provider URI on IO; a read produced after the caller was cancelled is closed. */
    internal suspend fun providerRead(uri: Uri, callerUid: Int): ProviderRead? {
        // Set by the callback as soon as the lease is published, so a cancellation arriving before
        // withContext returns can still close it.
        var produced: ProviderRead? = null
        return try {
            withContext(Dispatchers.IO) { providerReadOnIo(uri, callerUid) { produced = it } }
        } catch (cancel: CancellationException) {
            produced?.close()
            throw cancel
        }
    }

    /** Copies paused by a lost attempt, a pending manifest or a full disk are queued again. */
    internal suspend fun resumeCopyBurst() = io {
        val account = currentScope()?.principal?.accountId ?: return@io
        workRows(account).filter { it.state == PAUSED }.forEach { dao.updateCopy(it.copy(state = QUEUED, changedAtMs = wallMs())) }
    }

    /** Starts a copy pass over the wanted copies, or one more after the running pass. */
    internal fun kick() {
        kicks.trySend(Unit)
    }

    private fun workRows(account: String): List<ReviewCacheCopyRow> {
        val rows = ArrayList<ReviewCacheCopyRow>()
        do {
            // Pages by the last cacheId seen, 64 rows at a time, until a page comes back empty.
            val page = dao.workPage(owner, account, rows.lastOrNull()?.cacheId ?: "", 64)
            rows += page
        } while (page.isNotEmpty())
        return rows
    }

    private suspend fun pass() {
        val scope = currentScope() ?: return
        // Copies the rows one after another on the worker; PAUSED rows are skipped.
        io { workRows(scope.principal.accountId) }.filter { it.state != PAUSED }.forEach { copy(it, scope) }
    }

    // Copies one wanted output under the current scope. It ends READY, PAUSED to be resumed, or FAILED when
    // the output changed or was refused.
    private suspend fun copy(row: ReviewCacheCopyRow, scope: ReviewChannelScope) {
        // Builds the source from the row under the current scope, so sameSource fails for rows of
        // another account, channel or generation.
        val source = ReviewReadSource.Channel(scope, ReviewVideoKey(ReviewRunKey(row.riderId, row.sessionId, row.runId), row.cameraId))
        if (!sameSource(row, source)) return
        // A stale scope skips the row and leaves its state unchanged.
        val attempt = try { begin(source) } catch (_: Failure) { return }
        val started = elapsedMs()
        // Any exit that is neither READY nor a lasting failure leaves the row PAUSED, e.g.
        // PENDING, STALE, an IO error or cancellation.
        var state = PAUSED
        var failure: String? = null
        try {
            val snapshot = loadSnapshot(source, attempt)
            // The output changed after the row was created, so this copy can never match.
            if (cacheIdOf(snapshot) != row.cacheId) throw Failure(ReviewReadFailure.INVALID)
            io { dao.updateCopy(row.copy(state = FETCHING, attempt = attempt.ordinal, changedAtMs = wallMs())) }
            val caller = coroutineContext
            // The reader stops as soon as the coroutine is cancelled or the attempt is fenced.
            VerifiedOriginalByteReader(row.storageOwner, mediaHost, { !allowed(caller, this, attempt) }, CopyActiveReader(snapshot, this, caller, attempt)::invoke)
                .use { reader ->
                    snapshot.finals.forEachIndexed { ordinal, (_, assets) -> copyFinal(row, ordinal, assets, reader, caller, attempt) }
                }
            state = READY
            speedLine("review copy ${row.cacheId.take(8)} ready in ${elapsedMs() - started} ms")
        } catch (failed: Failure) {
            if (failed.reason == ReviewReadFailure.REFUSED) invalidate(ReviewReadInvalidation.Source(source))
            // Only these reasons are lasting; the row keeps the reason name as its failure.
            if (failed.reason in setOf(ReviewReadFailure.REFUSED, ReviewReadFailure.INVALID, ReviewReadFailure.UNSUPPORTED)) {
                state = FAILED
                failure = failed.reason.name
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
        } finally {
            // NonCancellable lets the final state be written even after cancellation; the row is
            // read again so that only state, failure and the change time are replaced.
            retire(attempt)
            withContext(NonCancellable + Dispatchers.IO) {
                dao.copy(owner, row.cacheId)?.let { dao.updateCopy(it.copy(state = state, failure = failure, changedAtMs = wallMs())) }
            }
        }
    }

    private suspend fun copyFinal(
        row: ReviewCacheCopyRow,
        ordinal: Int,
        assets: List<ReplayAsset>,
        reader: VerifiedOriginalByteReader,
        caller: CoroutineContext,
        attempt: ReviewReadAttempt,
    ) {
        // Derived from the cache id and ordinal, so a rerun finds the same final file.
        val fileId = hash("final:${row.cacheId}:$ordinal")
        if (io { dao.file(owner, row.cacheId, fileId) } != null) return
        val written = copyWrittenBatch(assets, reader, this, row, caller, attempt)
        io {
            // Writing stops when the attempt or coroutine ends, or when free space falls below the
            // floor.
            val final = files.write(row.cacheId, fileId, { writeAllowed(this, caller, attempt) }) { output ->
                written.forEach { part -> files.open(part.relativePath).use { Channels.newInputStream(it).copyTo(output, 65_536) } }
            }
            // Part rows are recorded before the FINAL row, so a FINAL row found by the check above
            // implies that its parts were recorded.
            written.zip(assets).forEach { (part, asset) ->
                record(ReviewCacheFileRow(owner, row.cacheId, hash("asset:${asset.assetId}"), if (asset.isInit) "INIT" else "PART",
                    part.relativePath, ordinal, asset.assetId, asset.trackId, asset.seq, part.size, part.sha256, "VERIFIED", attempt.ordinal, fileId))
            }
            // Takes its trackId from the init asset, which is first in the list.
            record(ReviewCacheFileRow(owner, row.cacheId, fileId, "FINAL", final.relativePath, ordinal, null, assets.first().trackId, null,
                final.size, final.sha256, "VERIFIED", attempt.ordinal, null))
        }
    }

    // Inserts only when no row with this cache id and file id exists, so recording the same file
    // again adds nothing.
    private fun record(file: ReviewCacheFileRow) {
        if (dao.file(owner, file.cacheId, file.fileId) == null) dao.insertFile(file)
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        private const val QUEUED = "QUEUED"
        private const val FETCHING = "FETCHING"
        private const val PAUSED = "PAUSED"
        private const val READY = "READY"
        private const val FAILED = "FAILED"
        /**
         * Caps both the page count and the final count of one snapshot.
         */
        private const val MAX_FINALS = 33
        private const val LOCATOR_TTL_MS = 600_000L
        /**
         * Shared by every authority: at most 16 provider reads open at once.
         */
        internal val readCleanup = ReadCleanup(16)

        /**
         * Hex SHA-256 of the UTF-8 bytes; used for cache ids, file ids and the digest.
         */
        internal fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).toHex()
    }
}
