package video.pose.core.camera

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import video.pose.core.internet.InternetEnvelopes
import video.pose.core.internet.PairingRegistrar
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.AssetState
import video.pose.core.model.MediaAsset
import video.pose.core.util.Clock

/**
 * Owns the internet link's camera side across all paired riders. Each tick it
 * (1) syncs the pairing registry via [PairingRegistrar], (2) publishes a
 * per-rider manifest, skipped while its content is unchanged and younger than
 * [MANIFEST_REFRESH_MS], and (3) fetches the riders' asks (backend.wants),
 * ferrying their selection marks through [onSelectionMarks] and their camera
 * settings through [onCameraSettingsWanted], latching the preview push for the
 * riders that want it and handing wanted COMPLETE assets to the Cloud worker
 * one at a time via [onCloudWanted].
 *
 * [shareMedia] gates manifests, previews and uploads; marks and settings are
 * ferried whatever its value.
 *
 * Failures are caught per tick so one bad rider or a flaky link never stops
 * the loop.
 */
class CameraMediaSync(
    private val camera: CameraCore,
    private val backend: video.pose.core.internet.MediaSyncBackend,
    private val store: video.pose.core.store.DeviceStore,
    internal val clock: Clock,
    private val log: EventLog,
    private val scope: CoroutineScope,
    /** Poll cadence of the media loop. */
    private val config: CameraMediaSyncConfig = CameraMediaSyncConfig(),
    /** Enqueue one complete asset onto the Cloud upload worker; true = handed over. */
    private val onCloudWanted: suspend (MediaAsset) -> Boolean = { false },
    /** Apply one rider's latest mirrored cloud camera settings. */
    private val onCameraSettingsWanted: suspend (riderId: String, settings: video.pose.core.internet.CloudCameraSettings) -> Unit =
        { _, _ -> },
    /** Write a rider's selection marks (keyed by asset id) on this camera. */
    private val onSelectionMarks: suspend (riderId: String, marks: Map<String, video.pose.core.protocol.SelectionMark>) -> Unit = { _, _ -> },
    /** The preview-wanted latch across all riders changed; true = some rider wants preview. */
    private val onPreviewWanted: suspend (Boolean) -> Unit = {},
    /** Pull one fresh preview JPEG; null or empty uploads nothing for this tick. */
    private val onPreviewFrame: suspend () -> ByteArray? = { null },
    /** Fired after each manifest push for a rider. */
    private val onManifestPublished: suspend (riderId: String) -> Unit = {},
) {
    /** Consented internet-share state. Turning it on wakes the loop. */
    @Volatile
    var shareMedia: Boolean = true
        set(value) {
            field = value
            if (value) refreshDue.trySend(Unit)
        }

    // Until this time (ms) the loop polls at the fast cadence.
    @Volatile
    internal var fastUntil: Long = 0L

    private val registrar = PairingRegistrar(backend, store, camera.cameraId)

    // Wakes the media loop before its poll deadline.
    internal val refreshDue = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    @Volatile private var previewJob: kotlinx.coroutines.Job? = null
    @Volatile private var previewFor: Set<String> = emptySet()

    private var jobs: List<kotlinx.coroutines.Job> = emptyList()

    // Last manifest digest published per rider with its time, and the assets
    // already handed to the Cloud worker (one enqueue each).
    private val publishedManifests = HashMap<String, Pair<String, Long>>()
    private val handedOver = HashSet<String>()
    // Assets already announced in the event log this session.
    private val announced = HashSet<String>()

    // The current wanted-asset set and the running upload pass, if any.
    @Volatile private var wanted: List<String> = emptyList()
    @Volatile private var uploads: kotlinx.coroutines.Job? = null

    /** Begin the media loop and the view watcher. */
    fun start() {
        // A second start() while running does nothing.
        if (jobs.isNotEmpty()) return
        jobs = listOf(
            scope.launch { mediaLoop() },
            // A change in the camera's view opens the fast poll window and wakes the loop.
            scope.launch {
                // Only a change in the riders field reopens the fast window; other view updates
                // are ignored.
                camera.view.map { it.riders }
                    .distinctUntilChanged()
                    .collect {
                        fastUntil = clock.nowMillis() + FAST_WINDOW_MS
                        refreshDue.trySend(Unit)
                    }
            },
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        previewJob?.cancel(); previewJob = null
        uploads?.cancel(); uploads = null
        // The hook is suspend and stop() is not, so the off signal is launched. It is sent only if
        // a preview was on.
        if (previewFor.isNotEmpty()) { previewFor = emptySet(); scope.launch { runCatching { onPreviewWanted(false) } } }
    }

    /** Wake the poll now. */
    fun nudge() {
        refreshDue.trySend(Unit)
    }

    private suspend fun mediaLoop() {
        while (true) {
            try {
                registrar.sync(clock.nowMillis())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Retried on the next tick.
            }
            try {
                // The camera's own id is skipped, so it never publishes a manifest to itself.
                store.pairings().map { it.peerDeviceId }.filterNot { it == camera.cameraId }.forEach { ritePeer ->
                    if (shareMedia) runCatching { publishManifest(ritePeer) }
                }
                val asks = try {
                    backend.wants()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A failed fetch leaves the preview latch and uploads untouched until a fetch
                // succeeds.
                if (asks != null) {
                    asks.forEach { mark ->
                        if (mark.selection.isNotEmpty()) runCatching { onSelectionMarks(mark.rider, mark.selection) }
                        mark.settings?.let { settings -> runCatching { onCameraSettingsWanted(mark.rider, settings) } }
                    }
                    // With sharing off the set is empty, which stops any running preview push.
                    setPreviewWanted(if (shareMedia) asks.filter { it.previewWanted }.map { it.rider }.toSet() else emptySet())
                    if (shareMedia) runCatching { uploadWanted(asks) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Retried on the next tick.
            }
            val due = when {
                // The smaller value wins. Example: with refreshMs 10000, the window polls every
                // 3000 ms; with refreshMs 1000 it stays at 1000 ms.
                clock.nowMillis() < fastUntil -> minOf(config.refreshMs, FAST_POLL_MS)
                else -> config.refreshMs
            }
            // The channel is conflated, so any number of nudges before this point wake the loop
            // only once.
            withTimeoutOrNull(due) { refreshDue.receive() }
            // Pacing floor so a burst of nudges cannot spin the loop.
            delay(STATUS_DEBOUNCE_MS)
        }
    }

    /**
     * Publish the wanted-asset set and launch an upload pass unless one is
     * already running.
     */
    private suspend fun uploadWanted(asks: List<video.pose.core.internet.MediaWants>) {
        // The same asset asked for by several riders is queued once.
        wanted = asks.flatMap { it.assetIds }.distinct()
        // The running pass picks up the new wanted list on its next step, so a second pass is not
        // needed.
        if (uploads?.isActive == true) return // a pass is already draining
        uploads = scope.launch { uploadPass() }
    }

    /**
     * Start or stop the preview push for the given riders; the hook is told
     * only when the set turns empty or non-empty.
     */
    private suspend fun setPreviewWanted(riders: Set<String>) {
        // An unchanged set does nothing. The hook fires only on an empty to non-empty change or
        // the reverse.
        if (riders == previewFor) return
        val was = previewFor.isNotEmpty()
        previewFor = riders
        val wantedNow = riders.isNotEmpty()
        if (was != wantedNow) runCatching { onPreviewWanted(wantedNow) }
        if (wantedNow) {
            // This keeps a single preview loop; a still-active one already reads the new
            // previewFor.
            if (previewJob?.isActive != true) previewJob = scope.launch { previewLoop() }
        } else {
            previewJob?.cancel()
            previewJob = null
        }
    }

    /** Push one preview frame to every wanting rider per [PREVIEW_INTERVAL_MS] while any wants it. */
    private suspend fun previewLoop() {
        while (true) {
            // A snapshot per frame; rider changes take effect on the next frame.
            val riders = previewFor
            if (riders.isEmpty()) return
            val jpeg = try {
                onPreviewFrame()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A missing or empty frame skips only this round; the interval delay still applies.
            if (jpeg != null && jpeg.isNotEmpty()) {
                for (rider in riders) {
                    // A failure for one rider is logged and the other riders still get the frame.
                    runCatching { backend.putPreview(rider, jpeg) }.exceptionOrNull()?.let {
                        log.log(
                            EventType.INTERNET_LINK, rideId = camera.cameraId,
                            data = kv("phase" to "preview-push-failed", "rider" to rider, "error" to it.message),
                        )
                    }
                }
            }
            delay(PREVIEW_INTERVAL_MS)
        }
    }

    /** Try each wanted, not yet handed-over asset once per pass; return when none is left. */
    private suspend fun uploadPass() {
        val tried = HashSet<String>()
        while (true) {
            // This re-reads wanted on every step, so ids from a newer wants list join the running
            // pass. Tried stops an id repeating within a pass; one not handed over comes back in a
            // later pass.
            val id = wanted.firstOrNull { it !in handedOver && it !in tried } ?: return
            tried.add(id)
            val asset = store.asset(id) ?: continue
            // Only this camera's COMPLETE assets with a file are handed over; the rest are skipped
            // for this pass.
            if (asset.cameraId != camera.cameraId || asset.state != AssetState.COMPLETE || asset.filePath == null) continue
            // HashSet.add is true only the first time, so each asset is announced once per session
            // even across retries.
            if (announced.add(id)) log.log(
                EventType.INTERNET_LINK, rideId = camera.cameraId, assetId = id,
                data = kv("phase" to "cloud-upload-wanted", "type" to asset.assetType),
            )
            val done = try {
                onCloudWanted(asset)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // Only a successful hand-over is remembered. A false result or an exception leaves the
            // asset eligible again in the next pass.
            if (done) handedOver.add(id)
        }
    }

    private suspend fun publishManifest(rider: String) {
        val text = camera.internetManifest(rider) ?: return
        val env = InternetEnvelopes.decode(text) ?: return
        // The digest drops generatedAt, so two manifests that differ only in their generation time
        // compare equal and are not pushed again until the refresh interval has passed.
        val digest = kotlinx.serialization.json.JsonObject(env.payload - "generatedAt").toString()
        val now = clock.nowMillis()
        val last = publishedManifests[rider]
        // Identical content is republished only once MANIFEST_REFRESH_MS has passed.
        if (last != null && last.first == digest && now - last.second < MANIFEST_REFRESH_MS) return
        // If the push throws, no digest is recorded, so the next tick retries even when the
        // content is unchanged.
        backend.putManifest(rider, text)
        publishedManifests[rider] = digest to now
        runCatching { onManifestPublished(rider) }
    }

    companion object {
        /** The republish interval (ms) for an unchanged manifest. */
        const val MANIFEST_REFRESH_MS = 600_000L

        /** Upper bound (ms) on the poll deadline inside the fast window. */
        const val FAST_POLL_MS = 3_000L
        /** Preview push cadence (ms). */
        const val PREVIEW_INTERVAL_MS = 1_000L
        /** How long (ms) after a view change the fast cadence stays on. */
        const val FAST_WINDOW_MS = 60_000L
        /** Minimum pause (ms) between two loop ticks. */
        const val STATUS_DEBOUNCE_MS = 250L
    }
}
