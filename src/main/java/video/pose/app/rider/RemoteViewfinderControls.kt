package video.pose.app.rider

import video.pose.app.ui.t
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import video.pose.app.control.ProductionControlBindings
import video.pose.app.ui.ViewfinderCapabilityCall
import video.pose.app.ui.changeViewfinder
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

internal val CAMERA_NOT_OPEN_TEXT: String
    get() = t("The camera is not open.", "相机尚未打开。")

/**
 * The first matching substring decides the text, so order matters. A null message reads as no
 * answer.
 */
fun viewfinderFailureText(message: String?): String = when {
    message == null ->
        t("The camera phone is not answering.", "相机手机没有响应。")
    message.contains("camera_not_open") -> CAMERA_NOT_OPEN_TEXT
    message.contains("not_paired") ->
        t("That phone is no longer paired.", "那台手机已取消配对。")
    message.contains("viewfinder_upgrade_required") ||
        message.contains("viewfinder_unsupported") ->
        t(
            "That phone's app does not support remote controls.",
            "那台手机上的应用不支持远程控制。",
        )
    message.contains("viewfinder_unavailable") ||
        message.contains("no reply") ||
        message.contains("timed out") ||
        message.contains("timeout") ->
        t("The camera phone is not answering.", "相机手机没有响应。")
    message.contains("viewfinder_capability_required") ->
        t(
            "Remote controls are not confirmed on that phone.",
            "那台手机未确认支持远程控制。",
        )
    else -> t("That phone did not apply this.", "那台手机未应用此操作。")
}

/**
 * Viewfinder controls for a camera on another device.
 *
 * A first read refused with the camera-not-open reason is retried up to
 * [INITIAL_READ_ATTEMPTS] times, backing off from [INITIAL_READ_BACKOFF_MS]
 * up to [INITIAL_READ_MAX_BACKOFF_MS].
 */
class RemoteViewfinderControls internal constructor(
    private val scope: CoroutineScope,
    private val ports: Ports,
) {
    /** Suspending access to the remote camera: capability probe and settings exchange. */
    internal class Ports(
        val capability: suspend (cameraId: String) -> Boolean?,
        val send: suspend (cameraId: String, change: CameraSettingsPayload) -> ChangeResult,
    )

    /** Outcome of one change command as the coordinator sees it. */
    internal sealed interface ChangeResult {
        /** Applied; [applied] is the settled receipt. */
        data class Applied(val applied: CameraSettingsApplied) : ChangeResult

        /** Refused or failed; [reason] is shown as the failure. */
        data class Refused(val reason: String) : ChangeResult
    }

    data class View(
        val cameraId: String? = null,
        // Null until the capability probe answers, or when it fails.
        val supported: Boolean? = null,
        // True once the camera's settings have been observed at least once;
        // changes are accepted only after that.
        val ready: Boolean = false,
        // Rider-local intended state, merged from every accepted change.
        val requested: CameraSettingsPayload? = null,
        val applied: CameraSettingsApplied? = null,
        val pending: Boolean = false,
        val failure: String? = null,
    )

    private val state = MutableStateFlow(View())
    val view: StateFlow<View> = state

    private var generation = 0L
    private var signal: Channel<Unit>? = null
    private var outbox: CameraSettingsPayload? = null
    private var passJob: Job? = null

    /** Starts probing [cameraId] unless a pass for it is running or already ready. */
    fun open(cameraId: String) = begin(cameraId, force = false)

    /** Re-probes the current camera, even if a pass is running. */
    fun retry() {
        // With no camera bound, retry does nothing.
        state.value.cameraId?.let { begin(it, force = true) }
    }

    private fun begin(cameraId: String, force: Boolean) {
        if (!force &&
            state.value.cameraId == cameraId &&
            (passJob?.isActive == true || state.value.ready)
        ) {
            return
        }
        // Bumping the generation before cancelling makes every check in the old pass fail, so a
        // pass that is still mid-send after this point never writes state.
        val mine = ++generation
        passJob?.cancel()
        // Dropping the outbox keeps changes queued for the previous camera from being sent to the
        // new one.
        outbox = null
        val channel = Channel<Unit>(Channel.CONFLATED)
        signal = channel
        // A fresh view clears ready and supported, so change() rejects input until this pass's
        // probe and first read succeed.
        state.value = View(cameraId = cameraId)
        passJob = scope.launch { run(cameraId, mine, channel) }
    }

    /**
     * One pass: probe capability, take the first read, then send queued changes
     * whenever signalled. Stops as soon as a newer pass or close supersedes it.
     */
    private suspend fun run(cameraId: String, mine: Long, channel: Channel<Unit>) {
        val supported = try {
            ports.capability(cameraId)
        } catch (error: CancellationException) {
            throw error // a torn-down pass must propagate, never render
        } catch (_: Exception) {
            // Any probe failure is shown as unknown support, not unsupported.
            null
        }
        // The probe suspends, so close() or a rebind may have happened while it ran.
        if (mine != generation) return
        state.value = state.value.copy(supported = supported)
        // A false or null capability ends the pass, and supported stays visible in the view.
        if (supported != true) return

        // The first read sends an empty change.
        val read = firstRead(cameraId, mine)
        if (mine != generation) return
        when (read) {
            is ChangeResult.Applied -> state.update { it.copy(ready = true, applied = read.applied, failure = null) }
            is ChangeResult.Refused -> state.update { it.copy(failure = read.reason) }
        }
        // Only a ready controller sends changes.
        if (mine != generation || !state.value.ready) return

        for (tick in channel) {
            if (mine != generation) return // a race: never transmit after close/rebind
            // The channel is conflated, so several change() calls can produce one tick. A tick can
            // also arrive after its delta was already taken, which leaves nothing to send.
            val change = outbox ?: continue
            // The outbox is cleared before the send, so changes made during the exchange collect
            // in a new delta and keep pending true.
            outbox = null
            val result = exchange(cameraId, change)
            if (mine != generation) return
            state.update { view ->
                val applied = (result as? ChangeResult.Applied)?.applied ?: view.applied
                val failure = (result as? ChangeResult.Refused)?.reason
                view.copy(
                    applied = applied,
                    pending = outbox != null,
                    // Success CLEARS stale trouble; refusal sets it.
                    failure = failure,
                )
            }
        }
    }

    /** Reads until the camera answers or the bounded budget is gone. */
    private suspend fun firstRead(
        cameraId: String,
        mine: Long,
    ): ChangeResult {
        // An empty payload changes nothing and returns the current settings as the receipt.
        var result = exchange(cameraId, CameraSettingsPayload())
        var delayMs = INITIAL_READ_BACKOFF_MS
        var attempts = 0
        // attempts counts retries only, so up to 21 exchanges happen. The delays are 500, 1000,
        // then 2000 ms for each of the remaining 18 retries, about 37.5 s in all.
        while (
            mine == generation &&
            result is ChangeResult.Refused &&
            result.reason == CAMERA_NOT_OPEN_TEXT &&
            attempts < INITIAL_READ_ATTEMPTS
        ) {
            attempts++
            delay(delayMs)
            // Double up to a ceiling.
            delayMs = INITIAL_READ_MAX_BACKOFF_MS.coerceAtMost(delayMs * 2)
            // The delay suspends, so a newer pass or close may have started meanwhile. Breaking
            // here returns the stale result, which the caller then discards.
            if (mine != generation) break
            result = exchange(cameraId, CameraSettingsPayload())
        }
        return result
    }

    private suspend fun exchange(cameraId: String, change: CameraSettingsPayload): ChangeResult =
        try {
            ports.send(cameraId, change)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures become refusals, so one bad send does not end the send loop.
            ChangeResult.Refused(viewfinderFailureText(error.message))
        }

    /** Cancels the running pass and resets the view. */
    fun close() {
        generation++
        passJob?.cancel()
        passJob = null
        signal = null
        outbox = null
        state.value = View()
    }

    /** Records a change immediately and publishes it when the coordinator is free. */
    fun change(change: CameraSettingsPayload) {
        val current = state.value
        // Changes are ignored until the camera is supported and its first read is in.
        if (current.supported != true || current.cameraId == null || !current.ready) return
        state.update {
            it.copy(
                requested = mergeAsked(it.requested, change),
                pending = true,
                failure = null,
            )
        }
        outbox = mergeDelta(outbox, change)
        // After close() the signal is null, so this does nothing.
        signal?.trySend(Unit)
    }

    /** Folds a send into the rider's standing request. */
    private fun mergeAsked(
        standing: CameraSettingsPayload?,
        change: CameraSettingsPayload,
    ): CameraSettingsPayload =
        CameraSettingsPayload(
            change.zoom ?: standing?.zoom,
            change.focusX ?: standing?.focusX,
            change.focusY ?: standing?.focusY,
            change.focusLock ?: standing?.focusLock,
        )

    /**
     * Folds a send into an outbox delta. A position-less `focusLock = false`
     * is an unlock and is sent without any focus coordinates.
     */
    private fun mergeDelta(
        standing: CameraSettingsPayload?,
        change: CameraSettingsPayload,
    ): CameraSettingsPayload =
        if (change.focusLock == false && change.focusX == null && change.focusY == null) {
            // Coordinates from the earlier delta are dropped. For example, a pending zoom=2,
            // x=0.3, y=0.4, lock=true followed by an unlock sends only zoom=2 and lock=false.
            // mergeAsked still keeps those coordinates in requested.
            CameraSettingsPayload(change.zoom ?: standing?.zoom, focusLock = false)
        } else {
            CameraSettingsPayload(
                change.zoom ?: standing?.zoom,
                change.focusX ?: standing?.focusX,
                change.focusY ?: standing?.focusY,
                change.focusLock ?: standing?.focusLock,
            )
        }

    companion object {
        /** Bounded first-read retries while the camera is not open yet. */
        const val INITIAL_READ_ATTEMPTS = 20
        const val INITIAL_READ_BACKOFF_MS = 500L
        const val INITIAL_READ_MAX_BACKOFF_MS = 2_000L

        /**
         * Wires the controls to the camera through the bindings: the local peer session when it answers, else the
         * realtime link; an answer for a camera re-paired meanwhile is dropped.
         */
        fun from(
            bindings: ProductionControlBindings,
            scope: CoroutineScope,
        ): RemoteViewfinderControls =
            RemoteViewfinderControls(
                scope = scope,
                ports =
                    Ports(
                        capability = ViewfinderCapabilityCall(bindings)::invoke,
                        send = { cameraId, change -> changeViewfinder(bindings, cameraId, change) },
                    ),
            )
    }
}
