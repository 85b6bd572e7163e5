/*
 * Builds the stream timing veto transport. create passes its inputs straight to
 * StreamTimingVetoTransport, adding a deliver function that forwards each veto to one lazily built
 * engine whose HTTP backend reads time from System.currentTimeMillis rather than nowMs.
 */
package video.pose.app.media.originals

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import video.pose.core.cloud.HttpStreamTimingVetoBackend
import video.pose.core.cloud.StreamTimingVetoConfig
import video.pose.core.cloud.StreamTimingVetoEngine
import video.pose.core.cloud.StreamTimingVetoStore
import video.pose.core.cloud.StreamTimingVetoTransport

object StreamTimingVetoDelivery {
    const val MEDIA_BASE_PATH = "/media/v4"

    /**
     * The default logger wraps Log.i in runCatching, so a throwing Log call is dropped.
     */
    fun create(
        store: StreamTimingVetoStore,
        origin: () -> String,
        credential: () -> String,
        ready: Flow<Boolean>,
        network: Flow<Boolean>,
        scope: CoroutineScope,
        nowMs: () -> Long,
        log: (String) -> Unit = { message -> runCatching { Log.i("PoseStreamVeto", message) } },
        config: StreamTimingVetoConfig = StreamTimingVetoConfig(),
    ): StreamTimingVetoTransport {
        // Built on first delivery and reused for every later one.
        val sharedEngine by lazy { engine(store, origin, credential) }
        // lazy is synchronized by default, so concurrent first deliveries still build a single
        // engine.
        return StreamTimingVetoTransport(
            store = store,
            deliver = { veto ->
                sharedEngine.deliver(veto)
            },
            ready = ready,
            network = network,
            scope = scope,
            nowMs = nowMs,
            log = log,
            config = config,
        )
    }

    /**
     * origin() is read once here, so an origin X gives the base URL X/media/v4 for the engine's
     * whole life.
     */
    private fun engine(
        store: StreamTimingVetoStore,
        origin: () -> String,
        credential: () -> String,
    ): StreamTimingVetoEngine = StreamTimingVetoEngine(
        store = store,
        backend = HttpStreamTimingVetoBackend(
            baseUrl = origin() + MEDIA_BASE_PATH,
            credential = credential,
        ),
        nowEpochMs = System::currentTimeMillis,
    )

    /**
     * Only UploadAccess.Ready maps to true, and repeats are dropped: Ready, Ready, then another
     * state emits true, false.
     */
    fun ready(access: Flow<UploadAccess>): Flow<Boolean> =
        access.map { it == UploadAccess.Ready }.distinctUntilChanged()
}
