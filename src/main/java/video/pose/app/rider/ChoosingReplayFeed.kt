/*
 * Wraps a cloud feed and a nearby feed and picks one of them at runtime. The first page call
 * starts a fetch from each in a private scope and gives the nearby feed a head start. The feed
 * that first returns a Page becomes chosen; a denial is passed to denied without choosing. Once
 * nearby is chosen, misses and byte failures start a cloud probe, and a cloud Page throws
 * ReplayCloudHandoff. Every background fetch calls wake when done, and gate serializes page calls
 * over the shared state.
 */
package video.pose.app.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult

class ChoosingReplayFeed(
    private val cloud: ReplayFeed,
    private val nearby: ReplayFeed,
    parent: CoroutineScope,
    private val denied: (ReplayManifestResult) -> Unit,
    private val wake: () -> Unit,
    private val report: (String) -> Unit = {},
    private val preferenceMs: Long = PREFERENCE_MS,
    private val cloudRetryMs: Long = CLOUD_RETRY_MS,
) : ReplayFeed {
    // The SupervisorJob is a child of the parent's job, so a failed fetch does not cancel its
    // sibling, and close can cancel this scope alone.
    private val scope: CoroutineScope = CoroutineScope(
        parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job])
    )
    private val gate = Mutex()
    // While selecting, this holds the cloud fetch; it is replaced by a delayed retry when it
    // finishes without a Page.
    private var firstCloud: Deferred<ReplayManifestResult>? = null
    private var firstNearby: Deferred<ReplayManifestResult>? = null
    private var cloudProbe: Deferred<ReplayManifestResult>? = null
    // Set once the current firstNearby result has been used, so the next selecting call starts a
    // fresh nearby fetch.
    private var localFirstTaken = false
    private var cloudRetrying = false
    // Volatile because bytes, bytesUnavailable and the properties read it without holding gate;
    // null means still selecting.
    @Volatile private var chosen: ReplayFeed? = null
    @Volatile private var byteFailed = false
    // Set by a selection-phase cloud result that reports partialTimingVeto; after nearby is
    // chosen, the next page call throws a handoff.
    @Volatile private var cloudVeto = false
    @Volatile private var closed = false

    override val source: ReplayFeed.Source
        get() = chosen?.source ?: ReplayFeed.Source.SELECTING

    override val pollMs: Long
        get() = chosen?.pollMs ?: 500

    override val manifestRefreshMs: Long
        get() = chosen?.manifestRefreshMs ?: 1_000

    override suspend fun page(after: String?): ReplayManifestResult = gate.withLock {
        if (closed) return@withLock ReplayManifestResult.Unreachable("replay_closed")
        if (chosen == nearby) {
            if (cloudVeto) throw ReplayCloudHandoff()
            // A byte failure or a probe still running runs checkCloud again, which may throw a
            // handoff before nearby is read.
            if (byteFailed || cloudProbe != null) {
                byteFailed = false
                checkCloud(after)
            }
            // An unused head-start nearby result is returned once it completes; until then the
            // caller gets a waiting result.
            val local = if (!localFirstTaken) {
                val firstLocal = firstNearby
                if (firstLocal == null || !firstLocal.isCompleted) {
                    checkCloud(after)
                    return@withLock ReplayManifestResult.Unreachable("waiting_nearby_camera")
                }
                localFirstTaken = true
                firstLocal.await()
            } else {
                nearby.page(after)
            }
            if (deniesReplay(local)) {
                denied(local)
                return@withLock local
            }
            // A nearby miss gives the cloud a chance to take over.
            if (local !is ReplayManifestResult.Page) {
                checkCloud(after)
            }
            return@withLock local
        }
        if (chosen == cloud) return@withLock cloud.page(after)
        val first = firstCloud == null
        if (first) {
            firstNearby = wakingWhenDone(scope.async { nearby.page(after) })
            firstCloud = wakingWhenDone(scope.async {
                cloud.page(after).also { result ->
                    if (!closed && deniesReplay(result)) denied(result)
                    else if (result.partialTimingVeto()) cloudVeto = true
                }
            })
        } else if (localFirstTaken) {
            firstNearby = wakingWhenDone(scope.async { nearby.page(after) })
            localFirstTaken = false
        }
        // The nearby camera gets a head start of preferenceMs on the first call only.
        val nearbyResult = if (first) {
            // With preferenceMs of 1500, a nearby answer at 800 ms is used here, while one at 2000
            // ms gives null and the cloud is checked.
            withTimeoutOrNull(preferenceMs) { firstNearby!!.await() }
        } else {
            // Later calls never wait and only take a nearby result that has already finished.
            firstNearby!!.takeIf { it.isCompleted }?.await()
        }
        if (nearbyResult != null) localFirstTaken = true
        nearbyResult?.let {
            if (deniesReplay(it)) {
                denied(it)
                return@withLock it
            }
        }
        if (nearbyResult !is ReplayManifestResult.Page) {
            val cloudResult = firstCloud!!.takeIf { it.isCompleted }?.await()
            if (cloudResult != null && deniesReplay(cloudResult)) {
                // The async block has already passed this denial to denied, unless the feed was
                // closed.
                return@withLock cloudResult
            }
            if (cloudResult is ReplayManifestResult.Page) {
                chosen = cloud
                firstNearby?.cancel()
                nearby.close()
                report("feed=cloud event=selected")
                return@withLock cloudResult
            }
            // The cloud is still running, so nothing is chosen yet.
            if (cloudResult == null) {
                return@withLock nearbyResult ?: ReplayManifestResult.Unreachable("waiting_nearby_camera")
            }
            // The cloud finished without a Page, so it is fetched again after cloudRetryMs, which
            // is 1000 ms by default.
            cloudRetrying = true
            firstCloud = wakingWhenDone(scope.async {
                delay(cloudRetryMs)
                cloud.page(after).also { result ->
                    if (!closed && deniesReplay(result)) denied(result)
                    else if (result.partialTimingVeto()) cloudVeto = true
                }
            })
            if (first) report("feed=selecting event=waiting")
            if (nearbyResult == null) {
                return@withLock ReplayManifestResult.Unreachable("waiting_nearby_camera")
            }
            localFirstTaken = true
            return@withLock nearbyResult
        }
        chosen = nearby
        localFirstTaken = true
        // Only a retry that is still pending is cancelled; a finished one is left alone.
        if (cloudRetrying) firstCloud?.takeIf { !it.isCompleted }?.cancel()
        report("feed=nearby event=selected")
        nearbyResult
    }

    private suspend fun checkCloud(after: String?) {
        // UNDISPATCHED runs the probe in the caller's thread until it first suspends, so a fast
        // answer can be finished by the check below.
        val probe = cloudProbe ?: wakingWhenDone(scope.async(start = CoroutineStart.UNDISPATCHED) {
            cloud.page(after).also { result ->
                if (!closed && deniesReplay(result)) denied(result)
            }
        }).also { cloudProbe = it }
        // A pending probe is kept in cloudProbe and checked again on a later call.
        if (!probe.isCompleted) return
        val remote = probe.await()
        cloudProbe = null
        if (!deniesReplay(remote) && remote is ReplayManifestResult.Page) {
            report("feed=cloud event=handoff")
            throw ReplayCloudHandoff()
        }
    }

    // The hook also runs on cancellation or failure, so wake fires for every outcome.
    private fun <T> wakingWhenDone(deferred: Deferred<T>): Deferred<T> = deferred.also {
        it.invokeOnCompletion { wake() }
    }

    override suspend fun bytes(asset: ReplayAsset): ByteArray? {
        // Bytes come only from the nearby feed once it is chosen; in every other case this returns
        // null.
        if (closed || chosen != nearby) return null
        return nearby.bytes(asset).also { if (it == null) bytesUnavailable() }
    }

    // Only flags the failure and wakes the caller; the cloud check runs in the next page call.
    override fun bytesUnavailable() {
        if (closed || chosen != nearby) return
        byteFailed = true
        wake()
    }

    // The closed check makes repeat calls do nothing; in-flight fetches are cancelled before both
    // feeds are closed.
    override fun close() {
        if (closed) return
        closed = true
        scope.cancel()
        nearby.close()
        cloud.close()
    }

    companion object {
        const val PREFERENCE_MS = 1500L
        const val CLOUD_RETRY_MS = 1000L
    }
}
