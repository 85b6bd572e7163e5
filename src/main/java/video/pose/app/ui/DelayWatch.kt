/*
 * Keeps a delayed replay view following the current run while the replay screen is open. The
 * composable mirrors the delayView setting into on, and when the open flag, the setting, the run
 * or replay capability changes, it either stops the watcher or hints it with the run. A hint
 * drives DelayFollow, and then take launches a coroutine that asks the rider for the camera's
 * replay selection and passes it to watch. The armed flag and job are shared state that stopped
 * resets.
 */
package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.rider.DelayFollow
import video.pose.app.rider.RiderControl
import video.pose.core.interval.RunKey
import video.pose.core.media.IndexedPlaybackSelection

internal class DelayWatch(
    private val graph: AppGraph,
    private val follow: DelayFollow,
    private val scope: CoroutineScope,
    private val rider: RiderControl?,
    private val watch: (IndexedPlaybackSelection) -> Unit,
    private val camera: () -> String?,
) {
    private var armed = false
    internal var job: Job? = null

    internal var on by mutableStateOf(false)

    internal var following by mutableStateOf(false)

    /**
     * The first call after a stop restarts the follower through start and clears following. Later
     * calls only pass the new name through hint. Either way, take then tries to fetch a selection.
     */
    internal fun hint(run: RunKey?) {
        if (!armed) {
            follow.start(name(run))
            armed = true
            following = false
        } else {
            follow.hint(name(run))
        }
        take()
    }

    /**
     * Cancels any pending fetch and restarts the follower with null, so the next hint takes the
     * start branch again.
     */
    internal fun stopped() {
        job?.cancel()
        job = null
        follow.start(null)
        armed = false
        following = false
    }

    // Fetches the replay selection for the current camera once the follower has one ready.
    private fun take() {
        val id = camera() ?: return
        follow.take() ?: return
        // Cancelling the previous job means that only the most recently launched fetch can call
        // watch.
        job?.cancel()
        job =
            scope.launch {
                val selection = rider?.replaySelection(id) ?: return@launch
                following = false
                watch(selection)
            }
    }

    fun ui(): DelayUi =
        DelayUi(
            on = on,
            listening = following,
            off = {
                graph.appSettings.setDelayView(!on)
                following = false
            },
            retry = {
                follow.ended()
                following = true
                take()
            },
        )

    /**
     * For sessionId s1 and runId r2 this gives s1/r2, and a null key gives null.
     */
    private fun name(key: RunKey?): String? =
        key?.let { "${it.sessionId}/${it.runId}" }
}

@Composable
internal fun rememberDelayWatch(
    graph: AppGraph,
    replayOpen: Boolean,
    rider: RiderControl?,
    run: RunKey?,
    canReplay: Boolean,
    scope: CoroutineScope,
    camera: () -> String?,
    watch: (IndexedPlaybackSelection) -> Unit,
): DelayWatch {
    val onState by graph.appSettings.delayView.collectAsStateWithLifecycle()
    val state =
        remember(graph, rider, scope) {
            DelayWatch(
                graph = graph,
                follow = DelayFollow(null),
                scope = scope,
                rider = rider,
                watch = watch,
                camera = camera,
            )
        }
    state.on = onState
    LaunchedEffect(replayOpen, onState, run, canReplay) {
        if (!replayOpen || !onState) {
            state.stopped()
        } else if (canReplay) {
            state.hint(run)
        }
    }
    return state
}
