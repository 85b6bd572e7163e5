package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.app.media.playback.VerifiedOriginalByteReader.ReadMode
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayPart
import video.pose.core.util.SpeedMeter

/**
 * Walks one take's still-missing video bytes with a bounded window.
 *
 * Up to the live [AlbumCopyEngine.readWidth] pieces are started ahead and taken in write order,
 * while the bytes held by started pieces stay under a fixed ceiling.
 *
 * [stop], [held] and the traced counters are shared with the caller, which reads them while and
 * after the walk runs. [kept] returns a piece's bytes when they are already on disk, and
 * [traceWindow] closes a measuring window at the given width.
 */
internal class AlbumCopyTakeRunner(
    private val engine: AlbumCopyEngine,
    private val key: CopyKey,
    private val work: AlbumCopyEngine.Walking,
    private val pending: List<ReplayPart>,
    private val lane: AlbumCopyEngine.Lane,
    private val page: ReplayManifestPage,
    private val reader: VerifiedOriginalByteReader,
    private val listing: String,
    private val onlyCloud: Boolean,
    private val exchange: String,
    private val ordinal: Int,
    private val allocated: (Long) -> Unit,
    private val stop: Ref.BooleanRef,
    private val held: Ref.ObjectRef<CopySegment>,
    private val traced: Ref.IntRef,
    private val tracedBytes: Ref.LongRef,
    private val tracedWrite: Ref.LongRef,
    private val tracedNetwork: Ref.IntRef,
    private val kept: (ReplayPart) -> ByteArray?,
    private val traceWindow: (width: Int) -> Unit,
) {

    /**
     * One piece handed to write order. [bytes] completes with the piece's bytes: instantly for a
     * piece already on disk, after it has been read and written otherwise.
     */
    private class Slot(
        val part: ReplayPart,
        val existing: Boolean,
        val network: Boolean,
        val bytes: Deferred<ByteArray>,
    )

    suspend fun run(scope: CoroutineScope) {
        val slots = ArrayDeque<Slot>()
        var launched = 0

        /** Slots whose bytes have not finished yet. */
        fun inFlight(): Int = slots.count { !it.bytes.isCompleted }

        /** Bytes of every piece started but not yet taken. */
        fun heldBytes(): Long = slots.sumOf { it.part.asset.sizeBytes }

        /**
         * Start the next pending piece. Returns `false` when the camera became busy before it could
         * start; the caller then saves and stops.
         */
        suspend fun launch(width: Int): Boolean {
            // Pieces start strictly in pending order, which is also the order in which they are
            // taken.
            val part = pending[launched]
            val onDisk = kept(part)
            val slot: Slot
            if (onDisk != null) {
                slot = Slot(part, existing = true, network = false, bytes = CompletableDeferred(onDisk))
            } else if (width >= 2 && part.asset.url.isNotEmpty()) {
                val nearby = if (onlyCloud) {
                    null
                } else {
                    try {
                        engine.fetch(reader, part.asset, ReadMode.NEARBY_ONLY, allocated)
                    } catch (later: AlbumCopyEngine.Later) {
                        // Only a missing nearby source falls back to the network read.
                        if (later.reason != "nearby_unavailable") throw later
                        null
                    }
                }
                engine.roomToTry(key, part.asset.sizeBytes)
                // Returning here leaves `launched` unchanged, so this piece is still the next one
                // to start.
                if (engine.cameraBusy()) {
                    return false
                }
                val write = AlbumCopyTakeWrite(engine, key, exchange, ordinal, part)
                slot = if (nearby != null) {
                    Slot(part, existing = false, network = false, bytes = scope.async { write(nearby) })
                } else {
                    Slot(
                        part,
                        existing = false,
                        network = true,
                        bytes = scope.async {
                            AlbumCopyTakeFetch(write, engine, reader, part, allocated)
                        },
                    )
                }
            } else {
                slot = Slot(
                    part,
                    existing = false,
                    network = true,
                    bytes = scope.async {
                        AlbumCopyTakeFetch(
                            AlbumCopyTakeWrite(engine, key, exchange, ordinal, part),
                            engine,
                            reader,
                            part,
                            allocated,
                        )
                    },
                )
            }
            // Whoever waits on an earlier fetch of the same piece is released when this slot finishes.
            val joined = engine.fetching[key]?.get(part.asset.assetId) as? CompletableDeferred<Unit>
            if (joined != null) {
                slot.bytes.invokeOnCompletion { joined.complete(Unit) }
            }
            if (slot.network) {
                // The entry leaves the shared map with its own fetch.
                val key2 = part.asset.assetId
                val now = engine.fetching.getOrPut(key) { ConcurrentHashMap() }
                now[key2] = slot.bytes
                slot.bytes.invokeOnCompletion {
                    // The two-argument removes only drop entries still owned by this slot, so a
                    // newer fetch of the same piece or a replaced map is left alone.
                    now.remove(key2, slot.bytes)
                    if (now.isEmpty()) engine.fetching.remove(key, now)
                }
            }
            slots.addLast(slot)
            launched += 1
            return true
        }

        while (!stop.element && (slots.isNotEmpty() || launched < pending.size)) {
            coroutineContext.ensureActive()
            if (engine.halted(key, exchange)) {
                stop.element = true
                break
            }
            if (engine.cameraBusy()) {
                engine.save(work.row, work.projection, 5_000L)
                stop.element = true
                break
            }
            if (engine.givesWay(key)) {
                engine.save(work.row, work.projection, 0L)
                engine.changed()
                stop.element = true
                break
            }
            // The watched take's first pieces start at most two at a time, counting every slot.
            val firstMegabyte = work.taken < 2 && engine.watched == key
            // The width is read again on every pass, so a change applies on the next refill.
            var width = engine.readWidth(key)
            if (firstMegabyte) width = min(width, 2)
            while (launched < pending.size && (if (firstMegabyte) slots.size else inFlight()) < width) {
                // Started pieces may hold at most 16 MiB unless the window is empty.
                if (slots.isNotEmpty() &&
                    heldBytes() + pending[launched].asset.sizeBytes > 16L * 1024 * 1024
                ) {
                    // With 4 MiB pieces, three held plus a fourth makes exactly 16 MiB and starts;
                    // a fifth waits until the head is taken.
                    break
                }
                if (engine.halted(key, exchange)) {
                    stop.element = true
                    break
                }
                if (!launch(width)) {
                    engine.save(work.row, work.projection, 5_000L)
                    stop.element = true
                    break
                }
            }
            if (stop.element) break
            // Wait for any unfinished slot; only a finished head is taken.
            if (!slots.first().bytes.isCompleted && launched < pending.size && slots.size > 1) {
                select<Unit> {
                    slots.filter { !it.bytes.isCompleted }.forEach { it.bytes.onJoin { } }
                }
                // If a later slot finished first, go round again to refill the window before
                // waiting on the head.
                if (!slots.first().bytes.isCompleted) continue
            }
            val slot = slots.removeFirst()
            // The clock starts before the await, so the traced write time also includes the wait
            // for the piece.
            val startedWrite = engine.elapsedMs()
            // A failed read or write is rethrown here and ends the walk.
            slot.bytes.await()
            // The await may suspend for a long time, so halt and camera state are checked again
            // before the piece is recorded.
            if (engine.halted(key, exchange)) {
                stop.element = true
                break
            }
            if (engine.cameraBusy()) {
                engine.save(work.row, work.projection, 5_000L)
                stop.element = true
                break
            }
            val part = slot.part
            // Pieces already on disk add no bytes, speed samples or traced counts, and they keep
            // the failure count. A newly written piece resets it to zero.
            if (!slot.existing) {
                work.row = work.row.copy(bytes = work.row.bytes + part.asset.sizeBytes)
                engine.live[key] = work.row.bytes
                engine.rates.getOrPut(key) { SpeedMeter() }.sample(work.row.bytes, engine.elapsedMs())
                runCatching { engine.transferred(key, part.asset.sizeBytes) }
                engine.speeds?.transferred(ClipKey(key.sessionId, key.runId), part.asset.sizeBytes)
                traced.element += 1
                tracedBytes.element += part.asset.sizeBytes
                tracedWrite.element += engine.elapsedMs() - startedWrite
                if (slot.network) tracedNetwork.element += 1
            }
            // Slots are taken in pending order, so the digest is folded in write order.
            held.element = with(held.element, part, VerifiedOriginalByteReader.HASH::digest)
            work.projection = lane.put(work.projection, page.coverageVersion, held.element, listing)
            work.row = work.row.copy(
                parts = work.projection.parts,
                failures = if (slot.existing) work.row.failures else 0,
            )
            work.taken += 1
            work.fetched += 1
            // Progress is saved after every 16th piece taken, such as the 16th and the 32nd.
            if (work.fetched % 16 == 0) {
                engine.save(work.row, work.projection, 0L)
                engine.changed()
            }
            if (traced.element >= width) traceWindow(width)
        }
        // Small takes never otherwise close a measuring window.
        traceWindow(engine.readWidth(key))
        /**
         * Stopping can leave started pieces untaken; cancelling the children keeps them from
         * running on after the walk ends.
         */
        if (stop.element) scope.coroutineContext.cancelChildren()
    }
}
