/*
 * Fetches one replay media asset, an init or a fragmented-MP4 part, and hands its bytes out only
 * after their size and SHA-256 match the asset and their boxes agree with its metadata.
 * readBlocking first reserves a concurrency slot and the asset's size against a memory budget,
 * then tries an optional nearby source, and otherwise issues ranged HTTP GETs to a regional
 * replica or the home location through remote. A replica failure or hash mismatch moves the read
 * to home, and an expired or refused URL gets one refresh. Parts are checked against the track id
 * recorded when their init was verified, so an init must pass through this reader before its
 * parts. read runs readBlocking on a bounded thread pool under a deadline, and close stops later
 * steps from going further.
 */
package video.pose.app.media.playback

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.media.CodecStrings
import video.pose.app.media.Mp4Boxes
import video.pose.core.media.Fmp4
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayAtHome
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.Sha256
import video.pose.core.media.TrackKind
import video.pose.core.media.assetIdFor
import video.pose.core.util.toHex

/**
 * Callbacks stage, served, timed and rejected receive progress and diagnosis strings, refresh
 * supplies a new location for an asset, and nearby, when set, may return bytes without a network
 * request; timed and rejected are wrapped so that a throwing hook cannot fail a read.
 */
class VerifiedOriginalByteReader(
    private val owner: String,
    private val mediaHost: String,
    private val revoked: () -> Boolean,
    internal val refresh: suspend (ReplayAsset) -> ReplayUrlRefresh,
    private val elapsedMs: () -> Long = SystemClock::elapsedRealtime,
    private val connection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val memoryLimit: Long = 2 * MAX_ASSET_BYTES,
    private val deadlineMs: Long = 30_000,
    private val verifiedAt: (ReplayAsset) -> Unit = {},
    private val nearby: (suspend (ReplayAsset) -> ByteArray?)? = null,
    private val served: (ReplayAsset, String) -> Unit = { _, _ -> },
    private val stage: (ReplayAsset, String) -> Unit = { _, _ -> },
    private val regionalFirstByteMs: Long = REGIONAL_FIRST_BYTE_MS,
    private val maxInFlight: Int = 2,
    private val rangeBytes: Int = RANGE_BYTES,
    private val timed: (ReplayAsset, AssetTiming) -> Unit = { _, _ -> },
    private val rejected: (ReplayAsset, String) -> Unit = { _, _ -> },
) : AutoCloseable {
    // actualTrackId is parsed from the verified init bytes, and each later part's track id must
    // equal it.
    private data class InitBinding(val init: ReplayAsset, val actualTrackId: Int)

    /** Timing split for one remote fetch, measured on the caller's clock. */
    data class AssetTiming(
        val firstByteMs: Long,
        /** First response until the last byte is read, this asset. */
        val bodyMs: Long,
        /** SHA then media validation, this asset. */
        val verifyMs: Long,
        val requests: Int,
    )

    // PREFER_NEARBY tries nearby and then the network, NEARBY_ONLY fails with nearby_unavailable
    // when nearby gives no bytes or bytes that fail verification, and COS_ONLY skips nearby.
    enum class ReadMode { PREFER_NEARBY, NEARBY_ONLY, COS_ONLY }
    // Thrown for cancellation, lost authority, a second renewal or a refused location; the remote
    // loop rethrows it instead of falling back to home.
    private class Final(reason: String) : IOException(reason)

    private var closed = false
    // Reads currently inside readBlocking, capped at maxInFlight.
    private var owned = 0
    // Bytes held by reads in progress plus returned bytes not yet closed, capped at memoryLimit.
    private var reserved = 0L
    // Running total of verified bytes; it is never decreased.
    private var verified = 0L
    private val lock = Any()
    // Asset ids being read right now, so a second read of the same asset is refused instead of
    // running twice.
    private val active = mutableSetOf<String>()
    // At most two entries; insertion order decides which one is evicted.
    private val initBindings = LinkedHashMap<String, InitBinding>()
    // hook run after each executor task; empty by default
    @kotlin.jvm.Volatile
    internal var afterTask: () -> Unit = {}
    // Core size 0 and a SynchronousQueue mean nothing waits in a queue: a task runs on an idle
    // thread or a new one up to maxInFlight, and otherwise the handler waits HANDOFF_WAIT_MS for a
    // worker to take it before throwing, which read turns into read_capacity. Idle threads end
    // after 30 s.
    private val executor = object : ThreadPoolExecutor(
        0, maxInFlight, 30L, TimeUnit.SECONDS, SynchronousQueue(),
        ThreadFactory { Thread(it, "indexed-original-read").apply { isDaemon = true } },
        RejectedExecutionHandler { task, pool ->
            val accepted = !pool.isShutdown && try {
                // An offer to a SynchronousQueue succeeds only if an idle worker polls the queue
                // within the wait.
                pool.queue.offer(task, HANDOFF_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (error: InterruptedException) {
                // Restores the interrupt flag and treats the handoff as refused.
                Thread.currentThread().interrupt(); false
            }
            if (!accepted) throw RejectedExecutionException()
        },
    ) {
        override fun afterExecute(r: Runnable?, t: Throwable?) {
            super.afterExecute(r, t)
            // Runs the hook after every task, including one that threw.
            afterTask()
        }
    }
    // asset → where its bytes came from, read back on verify failure (diagnosis only)
    private val servedFrom = ConcurrentHashMap<String, String>()

    // These three getters read under the lock so that they agree with the updates in readBlocking.
    val unfinishedReads get() = synchronized(lock) { owned }
    val reservedBytes get() = synchronized(lock) { reserved }
    val verifiedBytes get() = synchronized(lock) { verified }

    init {
        // owner must be 1 to 128 characters from KEY and not a dot path segment; mediaHost must be
        // lowercase labels joined by dots or hyphens, equal to app.example or ending in
        // .app.example.
        require(KEY.matches(owner) && owner != "." && owner != ".." &&
            Regex("[a-z0-9]+([.-][a-z0-9]+)*").matches(mediaHost) &&
            (mediaHost == "app.example" || mediaHost.endsWith(".app.example")))
        // Bounds every tunable, so rangeBytes stays between 64 KiB and WHOLE_RANGE_BYTES and
        // memoryLimit never exceeds two maximum-size assets.
        require(memoryLimit in 1..(2 * MAX_ASSET_BYTES) && deadlineMs in 1..120_000 &&
            regionalFirstByteMs in 1..60_000 && maxInFlight in 1..MAX_IN_FLIGHT &&
            rangeBytes in 64 * 1024..WHOLE_RANGE_BYTES)
    }

    // Suspends until a pool thread finishes readBlocking. Cancellation sets the flag that
    // readBlocking polls, and an exception from the read resumes the caller with it. When
    // deadlineMs passes, the result is null and any bytes already delivered are closed, which
    // returns their reservation.
    suspend fun read(
        asset: ReplayAsset, mode: ReadMode = ReadMode.PREFER_NEARBY,
    ): VerifiedOriginalBytes? {
        stage(asset, "requested")
        val cancelled = AtomicBoolean()
        var delivered: VerifiedOriginalBytes? = null
        // Bytes delivered after the deadline must not outlive the call.
        return withTimeoutOrNull(deadlineMs) {
            suspendCancellableCoroutine<VerifiedOriginalBytes> { continuation ->
                continuation.invokeOnCancellation { cancelled.set(true) }
                try {
                    executor.execute {
                        val result = runCatching { readBlocking(asset, mode) { cancelled.get() } }
                        val value = result.getOrNull()
                        // If the coroutine was cancelled before this value reaches it, the
                        // onCancellation lambda closes the bytes so their reservation is not
                        // leaked.
                        if (value != null) continuation.resume(value) { value.close() } else continuation.resumeWith(result)
                    }
                } catch (_: RejectedExecutionException) {
                    // A full pool or a shut-down executor surfaces as the same read_capacity error
                    // that readBlocking uses.
                    continuation.resumeWithException(IOException("read_capacity"))
                }
            }.also { delivered = it }
        } ?: run { delivered?.close(); null }
    }

    // Blocking path: reserve, try nearby, else fetch remotely, verify, and wrap the bytes so that
    // closing them releases the reservation.
    internal fun readBlocking(
        asset: ReplayAsset, mode: ReadMode = ReadMode.PREFER_NEARBY, cancelled: () -> Boolean = { false },
    ): VerifiedOriginalBytes {
        // Every step below blocks on the network or on runBlocking, so the main thread is refused.
        check(Looper.myLooper() != Looper.getMainLooper()) { "original reads require a loading thread" }
        // A Part carries both a decode start and a duration; an Init carries neither.
        require(asset.sizeBytes in 1..MAX_ASSET_BYTES &&
            asset.isInit == (asset.decodeStartTicks == null) && asset.isInit == (asset.durationTicks == null))
        // Reserve memory before the request.
        synchronized(lock) {
            // Refuses when closed, when maxInFlight reads are running, when this asset is already
            // in flight, or when the size exceeds the remaining budget; for example, a 128 MiB
            // limit with 100 MiB reserved rejects a 40 MiB asset because 40 > 28.
            if (closed || owned >= maxInFlight || asset.assetId in active || asset.sizeBytes > memoryLimit - reserved) {
                throw IOException("read_capacity")
            }
            owned++; reserved += asset.sizeBytes; active += asset.assetId
        }
        // Becomes true only once the reservation has passed to the returned bytes; otherwise
        // finally releases it.
        var returned = false
        return try {
            stage(asset, "started")
            // Checks closed and revoked before any bytes are fetched.
            current()
            val near = if (mode == ReadMode.COS_ONLY) null else nearby?.let {
                try {
                    // The nearby source is suspend, so it is driven with runBlocking on this pool
                    // thread; any exception counts as no nearby bytes.
                    runBlocking { it(asset) }
                } catch (_: Exception) {
                    null
                }
            }
            // nearby bytes that fail verification fall back to the remote read
            val bytes = near?.takeIf {
                try {
                    // Source label "nearby" goes to the rejected hook; a failure only discards
                    // these bytes.
                    verify(asset, it, "nearby"); true
                } catch (_: Exception) {
                    false
                }
            }?.also { served(asset, "nearby") } ?: run {
                // Nearby bytes existed but failed verification.
                if (near != null) served(asset, "fallback")
                current()
                if (mode == ReadMode.NEARBY_ONLY) throw IOException("nearby_unavailable")
                // remote fills in clock[0] with the first response time (-1 until then) and
                // clock[1] with the number of responses.
                val clock = longArrayOf(-1L, 0L)
                val bodyStart = elapsedMs()
                val body = try {
                    remote(asset, cancelled, clock)
                } catch (failure: Exception) {
                    // Only messages shaped like REASON pass through, Final reasons included;
                    // anything else becomes object_read_unavailable.
                    throw IOException(failure.message?.takeIf(REASON::matches) ?: "object_read_unavailable")
                }
                val afterBody = elapsedMs()
                try {
                    // The source label comes from the asset's URL as passed in, not from wherever
                    // remote finished reading.
                    verify(asset, body, if (ReplayManifestWire.regional(asset.url)) "regional_listed" else "home")
                } catch (failure: Exception) {
                    logVerify(asset, body, failure)
                    throw failure
                }
                // With no recorded response time, the first byte counts as the end of the body;
                // otherwise, for example, bodyStart 1000, first response 1200, afterBody 1900 and
                // a verify ending at 1950 give firstByteMs 200, bodyMs 700 and verifyMs 50.
                val firstByte = if (clock[0] < 0) afterBody else clock[0]
                runCatching { timed(asset, AssetTiming(firstByte - bodyStart, afterBody - firstByte, elapsedMs() - afterBody, clock[1].toInt())) }
                served(asset, "cos")
                body
            }
            // A close or revocation during the fetch still stops the bytes from being returned.
            current()
            // the reservation is released when the returned bytes are closed
            val value = VerifiedOriginalBytes(bytes) { synchronized(lock) { reserved -= asset.sizeBytes } }
            synchronized(lock) { verified += asset.sizeBytes }
            verifiedAt(asset)
            returned = true
            value
        } finally {
            synchronized(lock) {
                owned--; active -= asset.assetId
                // Only owned and active end here on success; reserved drops later, when the caller
                // closes the bytes.
                if (!returned) reserved -= asset.sizeBytes
            }
        }
    }

    /** Host only, for diagnosis: the URL's path and query never reach a log. */
    private fun hostOf(url: String): String =
        url.runCatching { URI(this).host }.getOrNull()?.takeIf { it.matches(Regex("[A-Za-z0-9.-]{1,253}")) } ?: "?"

    // Both checks throw Final, so the remote loop rethrows lost authority instead of retrying at
    // home.
    private fun current() {
        synchronized(lock) { if (closed) throw Final("authority_changed") }
        if (revoked()) throw Final("authority_changed")
    }

    /** Names which bytes failed verification and why. */
    private fun logVerify(asset: ReplayAsset, bytes: ByteArray, failure: Exception) {
        // Logging must never replace the failure that the caller rethrows.
        runCatching {
            val sha = toHex(HASH.digest(bytes))
            // For a part, the structural reason from Fmp4.checkPart narrows down whether the bytes
            // are malformed or merely different.
            val structure = when {
                asset.isInit -> "init"
                else -> Fmp4.checkPart(bytes).reason ?: "part_ok"
            }
            Log.w(
                "PoseVerify",
                "verify failed asset=t${asset.trackId}/${asset.seq ?: "init"} kind=${asset.kind} " +
                    "expected=${asset.sizeBytes}/${asset.sha256Hex.take(12)} " +
                    "actual=${bytes.size}/${sha.take(12)} " +
                    "reason=${failure.message?.takeIf { it.matches(REASON) } ?: failure.javaClass.simpleName} " +
                    "structure=$structure from=${servedFrom[asset.assetId] ?: "unknown"}",
            )
        }
    }

    // Size and SHA-256 are checked first and media structure second; each failure is reported with
    // the source label and then thrown.
    private fun verify(asset: ReplayAsset, bytes: ByteArray, source: String = "-") {
        val sha = toHex(HASH.digest(bytes))
        if (bytes.size.toLong() != asset.sizeBytes || sha != asset.sha256Hex) {
            report(asset, "asset_integrity", source, bytes.size.toLong(), sha)
            throw IllegalArgumentException("asset_integrity")
        }
        // sha names which bytes were meant; this checks what the bytes are
        try {
            validateMedia(asset, bytes)
        } catch (failure: Exception) {
            // Media failures with an unrecognised message are reported as media_invalid, but the
            // original exception is still thrown.
            val reason = failure.message?.takeIf(REASON::matches) ?: "media_invalid"
            report(asset, reason, source, bytes.size.toLong(), sha)
            throw failure
        }
    }

    private fun report(asset: ReplayAsset, reason: String, source: String, size: Long, sha: String) {
        // Only 12-character prefixes of the hashes reach the hook.
        runCatching {
            rejected(asset, "reason=$reason source=$source expected=${asset.sizeBytes}/${asset.sha256Hex.take(12)} actual=$size/${sha.take(12)}")
        }
    }

    // Fills a buffer the size of the asset one range at a time. location, home, entity (the ETag)
    // and requests describe the current source; refreshed allows one renewal for the whole call. A
    // switch between replica and home restarts at offset 0 with a cleared ETag and request count.
    private fun remote(asset: ReplayAsset, cancelled: () -> Boolean, clock: LongArray = longArrayOf(-1L, 0L)): ByteArray {
        // An asset without a URL can only come from nearby.
        if (asset.url.isEmpty()) throw IOException("nearby_unavailable")
        // sizeBytes is at most MAX_ASSET_BYTES, so the Int conversion cannot overflow.
        val bytes = ByteArray(asset.sizeBytes.toInt())
        var offset = 0; var location = asset; var refreshed = false; var home = false; var entity: String? = null; var requests = 0
        fun regional() = !home && ReplayManifestWire.regional(location.url)
        // Once home is set, refresh runs with ReplayAtHome in its context; before that, it runs
        // with an empty context.
        fun ask(): ReplayAsset = runBlocking(if (home) ReplayAtHome else EmptyCoroutineContext) {
            refresh(asset)
        }.let { answer ->
            when (answer) {
                is ReplayUrlRefresh.Fresh -> {
                    val next = answer.asset
                    // A refreshed location must still describe the same original bytes.
                    if (!next.sameOriginal(asset)) throw Final("location_changed")
                    // once at home, a refresh may not move the read back to a replica
                    if (home && ReplayManifestWire.regional(next.url)) throw Final("location_regional")
                    // The refresh may take time, so authority is checked again before the new
                    // location is used.
                    current(); next
                }
                ReplayUrlRefresh.Refused -> throw Final("location_refused")
                ReplayUrlRefresh.Gone -> throw Final("location_gone")
                ReplayUrlRefresh.Later -> throw Final("location_unavailable")
            }
        }
        // The first renewal in a call succeeds or throws from ask; any later one throws Final with
        // the given reason.
        fun renew(reason: String) {
            if (refreshed) throw Final(reason); refreshed = true
            val next = ask()
            // switching between replica and home restarts the object from zero
            if (ReplayManifestWire.regional(next.url) != ReplayManifestWire.regional(location.url)) {
                offset = 0; entity = null; requests = 0
            }
            // A renewal within the same kind of location keeps offset and ETag, so later ranges
            // continue where the last one stopped.
            location = next
        }
        // Reaching home is allowed once per call; the reset makes home serve the whole object.
        fun goHome(reason: String) {
            stage(asset, "regional_failed")
            // The regional_failed stage is reported even when the read is already home and about
            // to fail.
            if (home) throw Final(reason)
            home = true; location = ask()
            offset = 0; entity = null; requests = 0
            stage(asset, "home")
        }
        // The outer loop runs again only when a completed replica copy fails its hash.
        while (true) {
            while (offset < bytes.size) {
                // Checked before each range; the body loop also checks it after every chunk.
                if (cancelled()) throw Final("read_abandoned")
                current()
                // an expired location gets one renewal
                if (elapsedMs() >= location.urlDeadlineElapsedMs) {
                    renew("location_expired")
                    // Still expired after one renewal, the read gives up.
                    if (elapsedMs() >= location.urlDeadlineElapsedMs) throw IOException("location_expired")
                }
                // Checked per request because a renewal or a move home can change location.
                if (!ReplayManifestWire.permitted(location, owner, mediaHost)) throw IOException("location_not_permitted")
                // Counts every request, including 401 and 403 responses before a renewal, and
                // restarts at 0 when the source changes.
                if (++requests > CONTIGUOUS_READ_LIMIT) throw IOException("range_limit")
                // The end is inclusive: with 1 MiB ranges, the first request of a 2.5 MiB asset
                // ends at 1048575, and the last ends at bytes.lastIndex.
                val end = minOf(bytes.lastIndex, offset + rangeBytes - 1)
                // pinned per request: the regional/home verdict below reads this decision, not
                // whatever `location` has become by then
                val overReplica = regional()
                // Each range gets its own connection, disconnected in the finally below.
                val http = connection(URL(location.url))
                val regionalExpired = AtomicBoolean()
                try {
                    try {
                        // A redirect would send the request to a URL that permitted() never
                        // checked.
                        http.instanceFollowRedirects = false
                        http.requestMethod = "GET"; http.connectTimeout = 5_000; http.readTimeout = 10_000
                        // the body must arrive untransformed
                        http.setRequestProperty("Accept-Encoding", "identity")
                        // HTTP byte ranges are inclusive on both ends, which matches how end was
                        // computed.
                        http.setRequestProperty("Range", "bytes=$offset-$end")
                        stage(asset, "cos_send")
                        // only a regional request gets a first-byte deadline
                        val budget = if (overReplica) WATCHDOG.schedule(
                            Runnable { regionalExpired.set(true); runCatching { http.disconnect() } },
                            regionalFirstByteMs, TimeUnit.MILLISECONDS,
                        ) else null
                        // responseCode blocks until the headers arrive; the watchdog's disconnect
                        // makes it throw, and the timer is cancelled whether or not it fired.
                        val code = try { http.responseCode } finally { budget?.cancel(false) }
                        // If the timer fired, the request counts as a regional timeout even when a
                        // response code was returned.
                        if (regionalExpired.get()) throw IOException("regional_timeout")
                        // Only the first response of the whole call sets clock[0].
                        if (clock[0] < 0) clock[0] = elapsedMs()
                        clock[1] += 1
                        stage(asset, "cos_response")
                        // any HTTP error from a replica falls back to home
                        if (overReplica && code >= 400) {
                            // continue re-enters the range loop, which after goHome starts at
                            // offset 0 against home.
                            goHome("object_http_$code"); continue
                        }
                        if (code == 401 || code == 403) {
                            // A second 401 or 403 in this call throws Final from renew.
                            renew("object_http_$code")
                            continue
                        }
                        // a full 200 response is accepted only for a read from offset 0
                        if (code != 206 && !(code == 200 && offset == 0)) throw IOException("object_http_$code")
                        val encoding = http.getHeaderField("Content-Encoding")
                        if (encoding != null && !encoding.equals("identity", ignoreCase = true)) {
                            throw IllegalArgumentException("object_encoding")
                        }
                        val expected = if (code == 200) bytes.size else end - offset + 1
                        if (code == 206) {
                            // the range must match exactly what was asked for
                            if (http.getHeaderField("Content-Range") != "bytes $offset-$end/${bytes.size}") throw IllegalArgumentException("object_range")
                        }
                        val reportedLength = http.getHeaderField("Content-Length")
                        // A missing Content-Length is accepted; a present one must equal expected
                        // exactly.
                        if (reportedLength != null && reportedLength.toLongOrNull() != expected.toLong()) throw IllegalArgumentException("object_length")
                        // The first ETag seen is kept, and later ranges must carry the same one; a
                        // response without an ETag is not checked.
                        http.getHeaderField("ETag")?.let {
                            if (entity != null && entity != it) throw IllegalArgumentException("object_changed")
                            entity = it
                        }
                        http.inputStream.use { input ->
                            var copied = 0
                            while (copied < expected) {
                                // Reads go straight into the shared buffer at the current offset.
                                val read = input.read(bytes, offset + copied, expected - copied)
                                if (read < 0) throw IOException("object_truncated")
                                // A read with a positive length should not return 0, so 0 is
                                // treated as stalled.
                                if (read == 0) throw IOException("object_no_progress")
                                copied += read
                                if (cancelled()) throw Final("read_abandoned")
                            }
                            // no bytes may follow the expected body
                            if (input.read() != -1) throw IllegalArgumentException("object_overrun")
                        }; offset += expected
                    } catch (failure: Exception) {
                        // a replica failure falls back to home; authority changes and cancellation do not
                        if (failure is Final || failure is CancellationException || !overReplica) throw failure
                        // Prefers regional_timeout when the watchdog fired, since the disconnect
                        // usually surfaces as some other I/O error.
                        goHome(if (regionalExpired.get()) "regional_timeout" else failure.message?.takeIf(REASON::matches) ?: "object_read_unavailable")
                    }
                } finally { http.disconnect() }
            }
            // completed replica bytes are checked here; a mismatch refetches from home
            if (!regional()) break
            val sha = toHex(HASH.digest(bytes))
            // The buffer always has sizeBytes bytes, so the hash decides.
            if (bytes.size.toLong() == asset.sizeBytes && sha == asset.sha256Hex) break
            report(asset, "asset_integrity", "regional", bytes.size.toLong(), sha)
            // size and sha prefixes name the failure; only the host of the URL is logged
            runCatching { Log.w(
                "PoseVerify",
                "replica bytes differ asset=t${asset.trackId}/${asset.seq ?: "init"} " +
                    "expected=${asset.sizeBytes}/${asset.sha256Hex.take(12)} actual=${bytes.size}/${sha.take(12)} from=${hostOf(location.url)}/replica \u2192 home",
            ) }
            // regional() was true, so home is still unused and this refetch from offset 0 is
            // allowed.
            goHome("asset_integrity")
        }
        // Records the host and whether the bytes came from a replica or home, for logVerify.
        servedFrom[asset.assetId] = hostOf(location.url) + if (regional()) "/replica" else "/home"
        // ConcurrentHashMap iterates in no insertion order, so this removes some entry, not
        // necessarily the oldest.
        if (servedFrom.size > 64) servedFrom.keys.firstOrNull()?.let { servedFrom.remove(it) } // bounded
        stage(asset, "cos_collected")
        return bytes
    }

    // An init is checked for timescale, codec string and kind, and its binding is stored; a part
    // is checked against a stored binding for its stream and track.
    private fun validateMedia(asset: ReplayAsset, bytes: ByteArray) {
        if (asset.isInit) {
            if (Fmp4.parseTimescale(bytes) != asset.timescale) throw IllegalArgumentException("init_metadata")
            val entry = Mp4Boxes.sampleEntry(bytes)
            // For AVC the string is the sample entry type followed by avcC bytes 1 to 3 in hex, so
            // bytes 64 00 1f give avc1.64001f.
            val codecs = when (entry.type) {
                "av01" -> CodecStrings.av1(Mp4Boxes.sampleEntryChild(bytes, entry, "av1C"))
                "hev1", "hvc1" -> CodecStrings.hevc(entry.type, Mp4Boxes.sampleEntryChild(bytes, entry, "hvcC"))
                "avc1", "avc3" -> Mp4Boxes.sampleEntryChild(bytes, entry, "avcC")
                    .also { require(it.size >= 4) }.let { "${entry.type}.${toHex(it.copyOfRange(1, 4))}" }
                "mp4a" -> CodecStrings.aac(aacConfig(Mp4Boxes.sampleEntryChild(bytes, entry, "esds")))
                else -> throw IOException("unsupported_init")
            }
            // The comparison ignores case only for the avc types.
            if (!codecs.equals(asset.codecs, entry.type.startsWith("avc"))) {
                throw IllegalArgumentException("init_metadata")
            }
            // An mp4a sample entry must belong to an audio asset, and any other entry must not.
            if ((entry.type == "mp4a") != (asset.kind == TrackKind.AUDIO)) throw IllegalArgumentException("init_metadata")
            synchronized(lock) {
                initBindings[asset.assetId]?.let {
                    // A Segment identifier is not authority to replace an Init representation.
                    if (!it.init.sameOriginal(asset)) throw IllegalArgumentException("init_changed")
                }
                // Keeps at most two inits; re-verifying an existing id overwrites it without
                // evicting anything.
                if (initBindings.size >= 2 && asset.assetId !in initBindings) {
                    initBindings.remove(initBindings.keys.first())
                }
                initBindings[asset.assetId] = InitBinding(asset, Fmp4.parseTrackId(bytes))
            }
            return
        }
        // The key is the init's id for the same stream and track; a part whose init has not been
        // verified here, or has been evicted, fails.
        val init = synchronized(lock) { initBindings[assetIdFor(asset.streamId, asset.trackId, null)] }
            ?: throw IOException("verified_init_required")
        // The part must carry the same stream, track, kind, timescale and codecs as the bound
        // init.
        if (init.init.streamId != asset.streamId || init.init.trackId != asset.trackId ||
            init.init.kind != asset.kind || init.init.timescale != asset.timescale ||
            init.init.codecs != asset.codecs) {
            throw IllegalArgumentException("part_metadata")
        }
        val part = Fmp4.checkPart(bytes)
        // readBlocking's requirement guarantees these fields for a Part
        val decodeStartTicks = asset.decodeStartTicks
        val durationTicks = asset.durationTicks
        // The fragment's own track id, decode start, duration and first-sample sync flag must all
        // agree with the asset.
        if (!part.valid || part.trackId != init.actualTrackId ||
            decodeStartTicks == null || part.baseDecodeTicks != decodeStartTicks ||
            durationTicks == null || part.durationTicks != durationTicks ||
            part.firstSync != asset.independent) {
            throw IllegalArgumentException("part_metadata")
        }
    }

    // Walks the nested descriptors with tags 3, 4 and 5 in esds and returns the payload of the
    // tag-5 descriptor, the audio configuration passed to CodecStrings.aac.
    private fun aacConfig(esds: ByteArray): ByteArray {
        var offset = 4 // FullBox version/flags
        // Reads a tag byte and then a size of up to four bytes, seven bits each, with the high bit
        // meaning more follow: 0x81 0x05 gives (1 shl 7) or 5 = 133, and 0x80 0x80 0x80 0x22 gives
        // 34. The size must fit in the remaining bytes.
        fun length(tag: Int): Int {
            require(offset < esds.size && (esds[offset++].toInt() and 0xff) == tag)
            var value = 0; var each = 0
            while (true) {
                require(offset < esds.size && ++each <= 4)
                val next = esds[offset++].toInt() and 0xff
                value = (value shl 7) or (next and 0x7f)
                if (next and 0x80 == 0) break
            }
            require(value <= esds.size - offset)
            return value
        }
        length(3)
        require(offset + 3 <= esds.size)
        // Skips the 2-byte ES_ID; the flags byte that follows decides which optional fields come
        // next.
        offset += 2 // ES_ID
        val flags = esds[offset++].toInt() and 0xff
        // Bit 0x80 adds a 2-byte field, bit 0x40 a string prefixed by its length byte, and bit
        // 0x20 another 2-byte field.
        if (flags and 0x80 != 0) offset += 2
        if (flags and 0x40 != 0) {
            require(offset < esds.size)
            offset += (esds[offset].toInt() and 0xff) + 1
        }
        if (flags and 0x20 != 0) offset += 2
        // The fixed 13 bytes at the start of the tag-4 descriptor are skipped to reach the nested
        // tag 5.
        require(length(4) >= 13); offset += 13 // DecoderConfig
        val size = length(5)
        // length() already bounded size by the remaining bytes, so the copy stays within the
        // array.
        require(size in 2..64)
        return esds.copyOfRange(offset, offset + size)
    }

    // After close, current() fails every running read at its next check, and later execute calls
    // are rejected, which read reports as read_capacity.
    override fun close() {
        synchronized(lock) {
            closed = true
            initBindings.clear()
        }
        // shutdown lets running tasks finish; they end at their next current() check.
        executor.shutdown()
    }
    companion object {
        const val MAX_ASSET_BYTES = 64L * 1024 * 1024
        const val MAX_IN_FLIGHT = 6
        const val HANDOFF_WAIT_MS = 500L
        /**
         * The default range size is 1 MiB, and WHOLE_RANGE_BYTES (8 MiB) is the largest value
         * rangeBytes may take.
         */
        const val RANGE_BYTES = 1 shl 20
        const val WHOLE_RANGE_BYTES = 8 * 1024 * 1024
        /**
         * At the default range size, a maximum 64 MiB asset needs 64 requests, which leaves two
         * for renewals.
         */
        private const val CONTIGUOUS_READ_LIMIT = 66

        /** First-byte budget for a request to a regional replica. */
        const val REGIONAL_FIRST_BYTE_MS = 8_000L

        /** One daemon owns socket deadlines instead of sleeping a thread per regional read. */
        private val WATCHDOG = ScheduledThreadPoolExecutor(1) {
            // A daemon thread, so pending timers never keep the process alive;
            // removeOnCancelPolicy drops each cancelled timer from the queue.
            Thread(it, "regional-first-byte").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
        /**
         * Each digest call gets a fresh MessageDigest, so concurrent reads share no hashing state.
         */
        internal val HASH = Sha256 { MessageDigest.getInstance("SHA-256").digest(it) }
        private val KEY = Regex("[A-Za-z0-9_.-]{1,128}")
        /**
         * Messages of this shape, such as object_http_403, are passed to callers and logs; any
         * other message is replaced by a fixed reason.
         */
        internal val REASON = Regex("[a-z]+(_[a-z0-9]+)+")
    }
}
