package video.pose.app.speech

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class SpeechTranscriptsController(
    internal val remote: SpeechRemote,
    private val cache: SpeechCacheDao,
    private val scope: CoroutineScope,
    private val currentLifetime: () -> SpeechReaderLifetime?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val debounceMs: Long = 250,
    internal val pendingDelaysMs: List<Long> = listOf(5_000, 15_000, 30_000),
    private val transientDelaysMs: List<Long> = listOf(5_000, 15_000, 45_000, 120_000),
    private val maxBatch: Int = 20,
    /** Optional collaborator for explicit re-recognition; without it
     *  [recognizeAgain] only records a refusal. */
    private val requests: SpeechRecognitionRequests? = null,
) {
    init {
        // Empty delay lists would make the clamped backoff index invalid.
        require(
            debounceMs >= 0 &&
                pendingDelaysMs.isNotEmpty() &&
                transientDelaysMs.isNotEmpty(),
        ) { "invalid backoff" }
        // Batches hold between 1 and 20 sources.
        require(maxBatch in 1..20) { "invalid batch" }
    }

    private val _items = MutableStateFlow<Map<String, SpeechItem>>(emptyMap())
    val items: StateFlow<Map<String, SpeechItem>> = _items.asStateFlow()

    /** Sources that are actually mounted. Debounce is restarted by change. */
    private var visible: List<SpeechSource> = emptyList()
    // Fence counter: every restart, stop or identity change bumps it, so older runs see themselves
    // as stale.
    private var generation = 0
    private var pipeline: Job? = null
    private var lifetimeSeen: SpeechReaderLifetime? = null
    /** Reader id of the last observed lifetime. It survives stop, so a
     *  same-reader return still scavenges the rows of other epochs. */
    private var lastReaderId: String? = null
    /** Attempt count per source while the server still reports pending or a
     *  transient outage. Reset by a terminal answer or a lifetime change. */
    private val attempts = mutableMapOf<String, Int>()
    /** Sources the user asked to retry; consumed by the next pipeline run. */
    private val retryNow = mutableSetOf<String>()
    /** Keys fetched once after the visible set changed, even when a cached
     *  row is already displayed. */
    private val revalidate = mutableSetOf<String>()
    /** Keys that keep fetch authority after a transient answer. */
    internal val due = mutableSetOf<String>()

    /** Refusal reasons for re-recognition requests, by source key. */
    internal val _recognitionRefusals = MutableStateFlow<Map<String, String>>(emptyMap())
    val recognitionRefusals: StateFlow<Map<String, String>> = _recognitionRefusals

    fun forgetMessages(ids: Collection<String>) {
        // The NUL separator keeps id "12" from matching a key ending in "112".
        val suffixes = ids.map { "\u0000$it" }
        _items.value = _items.value.filterKeys { key ->
            // Only chat keys belong to messages; voiceovers and annotations stay.
            !key.startsWith("chat\u0000") || suffixes.none { key.endsWith(it) }
        }
    }

    /** Keys revealed by the viewport. A changed snapshot restarts the
     *  debounce; invisible messages therefore do no speech work by themselves. */
    fun setVisible(sources: List<SpeechSource>) {
        // Duplicates are dropped so they neither count as a change nor get fetched twice.
        val next = sources.distinct()
        if (next == visible) return
        visible = next
        // Each newly visible key is revalidated once, even when its cached row is settled.
        revalidate.clear()
        revalidate += visible.map { it.key }
        relaunch(debounceMs)
    }

    /** Ending the visible window cancels the pending pipeline and prevents any
     *  late answer from mutating state. The held snapshot remains present.
     *  Lifetime continuity is kept so a later remount of the same reader
     *  finishes its epoch scavenge. */
    fun stop() {
        visible = emptyList()
        retryNow.clear()
        revalidate.clear()
        due.clear()
        // Bumping the generation fences out work that has already passed a cancellation point.
        generation++
        pipeline?.cancel()
        pipeline = null
    }

    /** Explicit logout/account-switch authority ends the old lifetime even if
     *  the same UI remains mounted. Without this, a same-reader return could
     *  keep serving the previous account's memory snapshot. */
    fun onIdentityInvalidated() {
        generation++
        pipeline?.cancel()
        pipeline = null
        // lastReaderId is kept, so the same reader's return still scavenges its other epochs.
        lifetimeSeen = null
        visible = emptyList()
        attempts.clear()
        retryNow.clear()
        revalidate.clear()
        due.clear()
        _items.value = emptyMap()
        _recognitionRefusals.value = emptyMap()
    }

    /** Explicit UI action: the next pipeline, started at once, re-requests one
     *  currently visible source. */
    fun retry(source: SpeechSource) {
        if (visible.none { it.key == source.key }) return
        retryNow += source.key
        // The backoff restarts from its first step after an explicit retry.
        attempts.remove(source.key)
        val previous = _items.value[source.key]
        // Text and version of the previous entry are kept while the entry shows pending.
        _items.value = _items.value +
            (
                source.key to
                    SpeechItem(
                        source = source,
                        status = SpeechStatus.PENDING,
                        text = previous?.text,
                        version = previous?.version ?: 0,
                        updatedAtMs = previous?.updatedAtMs ?: 0,
                    )
                )
        relaunch(0)
    }

    /** Long-press re-recognition of a visible source. Without a request
     *  collaborator or a current lifetime the attempt is refused and the
     *  reason is published in [recognitionRefusals]. */
    fun recognizeAgain(source: SpeechSource) {
        if (visible.none { it.key == source.key }) return
        val seam = requests
        if (seam == null) {
            _recognitionRefusals.value =
                _recognitionRefusals.value +
                (source.key to "durable_adapter_missing")
            return
        }
        val lifetime = currentLifetime()
        if (lifetime == null) {
            _recognitionRefusals.value =
                _recognitionRefusals.value +
                (source.key to "principal_unavailable")
            return
        }
        // Captured so a late answer can be matched against a newer generation.
        val capturedGeneration = generation
        // The attempt publishes its own refusals and drops a late answer of an older generation.
        scope.launch { recognizeAgain(seam, source, lifetime, capturedGeneration) }
    }

    internal fun relaunch(delayMs: Long) {
        generation++
        pipeline?.cancel()
        val current = generation
        // The generation is still bumped, so an empty window also fences in-flight work.
        if (visible.isEmpty()) {
            pipeline = null
            return
        }
        pipeline = scope.launch {
            runPipeline(current, delayMs)
        }
    }

    internal suspend fun runPipeline(generation: Int, initialDelayMs: Long) {
        if (initialDelayMs > 0) delay(initialDelayMs)
        // A setVisible or retry during the debounce bumped the generation, so this run yields to
        // the newer one.
        if (generation != this.generation) return

        val sources = visible
        if (sources.isEmpty()) return
        // Without a lifetime the run ends and schedules no further poll.
        val lifetime = currentLifetime() ?: return
        observeLifetime(generation, lifetime)
        if (!isCurrent(generation, lifetime)) return
        // A failed or stale cache read ends the run before any remote request.
        if (!loadCached(generation, lifetime, sources)) return

        val next = mutableListOf<Long>()
        // At most maxBatch retries per run; the rest stay in retryNow.
        val urgent = sources.filter { it.key in retryNow }.take(maxBatch)
        for (source in urgent) {
            if (!isCurrent(generation, lifetime)) return
            retryNow -= source.key
            // Cleared here so the batch loop below does not re-fetch this source on those grounds.
            revalidate -= source.key
            due -= source.key
            // An explicit retry is sent for its source alone.
            val fetched = remote.retry(source, lifetime)
            if (!isCurrent(generation, lifetime)) return
            // A null answer adds no poll delay for this source.
            next += applyAnswer(listOf(source), fetched, generation, lifetime) ?: continue
        }

        for (batch in sources.chunked(maxBatch)) {
            if (!isCurrent(generation, lifetime)) return
            val permitted =
                batch.filter {
                    // Sources without a settled row, still due, or not yet
                    // revalidated for this visible set.
                    needsFetch(it) || it.key in revalidate
                }
            if (permitted.isEmpty()) continue
            // Checked again right before the remote call, since the filter above does not suspend.
            if (!isCurrent(generation, lifetime)) return
            val fetched = remote.query(permitted, lifetime)
            if (!isCurrent(generation, lifetime)) return
            // Authority is spent before applyAnswer, so a Transient answer can re-add these keys
            // to due and keep them fetchable.
            for (source in permitted) {
                // This fetch spends the revalidation and due authority of its batch.
                revalidate -= source.key
                due -= source.key
            }
            next += applyAnswer(permitted, fetched, generation, lifetime) ?: continue
        }
        if (!isCurrent(generation, lifetime)) return
        // The soonest poll wins, e.g. one pending source at 15000 ms and one transient source at
        // 5000 ms give 5000 ms.
        val delayMs = next.minOrNull()
        // The follow-up keeps this generation, so any relaunch, stop or identity change still
        // fences it out.
        if (delayMs != null) pipeline = scope.launch { runPipeline(generation, delayMs) }
    }

    private fun needsFetch(source: SpeechSource): Boolean {
        if (source.key in due) return true
        // A source with no entry at all is always fetched.
        val held = _items.value[source.key] ?: return true
        // Settled entries are refetched only when due or revalidated.
        return held.status == SpeechStatus.PENDING
    }

    /** True while no newer pipeline has started and the reader lifetime is
     *  still the one the work began with. */
    internal fun isCurrent(
        generation: Int,
        lifetime: SpeechReaderLifetime,
    ): Boolean = generation == this.generation && currentLifetime() == lifetime

    internal suspend fun <T> fencedIo(
        generation: Int,
        lifetime: SpeechReaderLifetime,
        block: suspend () -> T,
    ): T? {
        if (!isCurrent(generation, lifetime)) return null
        val value = try {
            withContext(io) {
                currentCoroutineContext().ensureActive()
                // Throwing inside withContext aborts before block runs when a newer pipeline or
                // lifetime appeared while switching to io; the catch below maps it to null.
                if (!isCurrent(generation, lifetime)) throw StaleFence()
                block()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: StaleFence) {
            return null
        } catch (_: Exception) {
            // Storage failures end the step like a stale fence.
            return null
        }
        // A result that arrives after the generation or lifetime changed is discarded, even though
        // block already ran.
        return value.takeIf { isCurrent(generation, lifetime) }
    }

    private suspend fun observeLifetime(generation: Int, lifetime: SpeechReaderLifetime) {
        val previous = lifetimeSeen
        if (previous == lifetime) return
        // A returning reader scavenges its rows of other epochs. The last
        // reader id covers a return after stop, when no lifetime is held.
        val sameReader =
            (previous?.readerId ?: lastReaderId) == lifetime.readerId
        lifetimeSeen = lifetime
        lastReaderId = lifetime.readerId
        attempts.clear()
        retryNow.clear()
        // A lifetime change drops the snapshot of the previous lifetime.
        if (previous != null && isCurrent(generation, lifetime)) _items.value = emptyMap()
        if (sameReader) {
            // A failed scavenge is ignored; the run still loads the cache.
            fencedIo(generation, lifetime) { cache.clearOtherEpochs(lifetime.readerId, lifetime.identityEpoch) }
        }
    }

    private suspend fun loadCached(
        generation: Int,
        lifetime: SpeechReaderLifetime,
        sources: List<SpeechSource>,
    ): Boolean {
        val rows = fencedIo(generation, lifetime) {
            cache.rows(lifetime.readerId, lifetime.identityEpoch)
        } ?: return false
        // In-memory entries take precedence over cached rows for the same key.
        val result = LinkedHashMap(_items.value)
        val requested = sources.map { it.key }.toSet()
        for (row in rows) {
            if (row.sourceKey !in requested || row.sourceKey in result) continue
            // Rows whose JSON fails to parse or whose status is unknown are skipped.
            val source = sourceOf(row) ?: continue
            val status = SpeechStatus.of(row.status) ?: continue
            result[row.sourceKey] = SpeechItem(
                source = source,
                status = status,
                text = row.text,
                version = row.version,
                updatedAtMs = row.updatedAtMs,
            )
            // Cache seeding is display data only.
        }
        if (!isCurrent(generation, lifetime)) return false
        _items.value = result
        return true
    }

    /** Returns the next bounded poll, or null for stable/unavailable/terminal
     *  answers. */
    internal suspend fun applyAnswer(
        requested: List<SpeechSource>,
        result: SpeechFetch,
        generation: Int,
        lifetime: SpeechReaderLifetime,
    ): Long? {
        val now = nowMs()
        return when (result) {
            is SpeechFetch.Items -> {
                // Build the whole answer in a copy; publish only while current.
                var next: Long? = null
                val replacement = LinkedHashMap(_items.value)
                val firm = mutableListOf<SpeechCacheRow>()
                for (item in result.items) {
                    due -= item.source.key
                    if (item.status == SpeechStatus.UNAVAILABLE) {
                        fencedIo(generation, lifetime) {
                            cache.deleteSource(lifetime.readerId, lifetime.identityEpoch, item.source.key)
                        } ?: return null
                        replacement[item.source.key] = item
                        continue
                    }
                    if (item.status == SpeechStatus.PENDING) {
                        replacement[item.source.key] = item
                        val failed = (attempts[item.source.key] ?: 0) + 1
                        attempts[item.source.key] = failed
                        // The clamped index repeats the last step: attempts 1, 2, 3, 4 give 5000,
                        // 15000, 30000, 30000 ms with the defaults.
                        next = sooner(next, pendingDelaysMs[minOf(failed - 1, pendingDelaysMs.lastIndex)])
                        continue
                    }
                    if (item.status == SpeechStatus.FAILED) {
                        // Failures are shown but never cached.
                        attempts.remove(item.source.key)
                        replacement[item.source.key] = item
                        continue
                    }
                    attempts.remove(item.source.key)
                    replacement[item.source.key] = item
                    // Every row of this answer carries the same write time taken at the start.
                    firm += cacheRow(lifetime, item, now)
                }
                if (firm.isNotEmpty()) {
                    // A failed upsert drops the whole answer, so display and cache stay in step.
                    fencedIo(generation, lifetime) { cache.upsertAll(firm) } ?: return null
                }
                if (!isCurrent(generation, lifetime)) return null
                _items.value = replacement
                return next
            }
            SpeechFetch.Transient -> {
                // Bounded liveness: never blank a pending bubble and never turn
                // an outage into a failure. The due set keeps the source
                // fetchable.
                if (!isCurrent(generation, lifetime)) return null
                val replacement = LinkedHashMap(_items.value)
                var next: Long? = null
                for (source in requested) {
                    due += source.key
                    val current = replacement[source.key]
                    // Settled entries are left as they are during an outage.
                    if (current == null || current.status == SpeechStatus.PENDING) {
                        replacement[source.key] =
                            SpeechItem(source, SpeechStatus.PENDING, current?.text, current?.version ?: 0, current?.updatedAtMs ?: 0)
                    }
                    val failed = (attempts[source.key] ?: 0) + 1
                    attempts[source.key] = failed
                    // Same clamp: with the defaults, the first transient answer waits 5000 ms and
                    // the fourth and later wait 120000 ms.
                    next = sooner(next, transientDelaysMs[minOf(failed - 1, transientDelaysMs.lastIndex)])
                }
                if (!isCurrent(generation, lifetime)) return null
                _items.value = replacement
                return next
            }
            SpeechFetch.Unavailable -> {
                // Unavailable rows are UI-only: delete any cached row for this
                // lifetime, then publish after the fenced deletes.
                for (source in requested) {
                    due -= source.key
                    fencedIo(generation, lifetime) {
                        cache.deleteSource(lifetime.readerId, lifetime.identityEpoch, source.key)
                    } ?: return null
                }
                if (!isCurrent(generation, lifetime)) return null
                _items.value = _items.value +
                    requested.associate {
                        it.key to SpeechItem(it, SpeechStatus.UNAVAILABLE, null, 0, 0)
                    }
                return null
            }
            SpeechFetch.Rejected, SpeechFetch.Unconfigured -> {
                if (!isCurrent(generation, lifetime)) return null
                // Rejected sources lose due authority and are fetched again only when pending,
                // missing or revalidated.
                requested.forEach { due -= it.key }
                // Settled rows stay; missing or pending ones become failed.
                val replacement = _items.value.toMutableMap()
                requested.forEach {
                    val current = replacement[it.key]
                    if (current == null || current.status == SpeechStatus.PENDING) {
                        replacement[it.key] =
                            SpeechItem(it, SpeechStatus.FAILED, null, 0, 0)
                    }
                }
                _items.value = replacement
                return null
            }
            // An abandoned answer changes nothing and schedules no poll.
            SpeechFetch.Abandoned -> null
        }
    }

    private fun cacheRow(lifetime: SpeechReaderLifetime, item: SpeechItem, now: Long): SpeechCacheRow {
        val kind =
            when (item.source) {
                is SpeechSource.Chat -> "chat"
                is SpeechSource.Voiceover -> "voiceover"
                is SpeechSource.Annotation -> "annotation"
            }
        return SpeechCacheRow(
            lifetime.readerId,
            lifetime.identityEpoch,
            item.source.key,
            kind,
            SpeechTranscriptsWire.sourceJson(item.source).toString(),
            item.status.wire,
            item.text,
            item.version,
            item.updatedAtMs,
            now,
        )
    }

    // A row whose decoded source has a different key is treated as unreadable.
    private fun sourceOf(row: SpeechCacheRow): SpeechSource? =
        runCatching {
            (Json.parseToJsonElement(row.sourceJson) as? JsonObject)
                ?.let(SpeechTranscriptsWire::decodeSource)
                ?.takeIf { it.key == row.sourceKey }
        }.getOrNull()

    private class StaleFence : Exception()

    // Null means no poll requested; a non-null value always wins over null.
    private fun sooner(a: Long?, b: Long?): Long? = when {
        b == null -> a
        a == null -> b
        else -> minOf(a, b)
    }
}
