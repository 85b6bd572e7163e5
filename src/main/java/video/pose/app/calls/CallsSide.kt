package video.pose.app.calls

import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The call process's side of call state and inbound asks. [CallProcessCore] attaches here and
 * detaches on release.
 */
object CallsSide {
    /**
     * Resets the view to HIDDEN and clears embedded video so nothing from a previous core carries
     * over; only the portrait state is replayed.
     */
    internal fun attach(core: CallProcessCore, send: (Message) -> Unit) {
        this.core = core
        activityView = CallView.HIDDEN
        embedded = emptyList()
        embeddedBig = null
        toMain = send
        core.setPortrait(activityPortrait)
        // A camera restore is sent to main as a camera-on request for the generation the core
        // passes in.
        core.onCameraRestore = { generation ->
            send(CallIpc.request(generation, CallRequest(CallRequest.Kind.CAMERA, true)))
        }
    }

    internal fun detach(core: CallProcessCore) {
        // A stale core releasing after a newer one attached must not wipe the newer core's wiring
        // or state.
        if (this.core !== core) return
        this.core = null; toMain = null
        _state.value = CallsSideState()
    }

    internal fun internalState(value: CallsSideState) {
        _state.value = value
    }

    internal fun internalReset() {
        _state.value = CallsSideState()
    }

    /** Inbound from main (internal): process lifecycle and roster. A state whose generation differs
     *  from the live core's describes a call that no longer exists. */
    internal fun onProcess(snapshot: CallProcessSnapshot) {
        // A released or stale snapshot yields an empty state; the roster survives only if it has
        // the snapshot's generation.
        val live = snapshot.connection != "released" && core?.generation == snapshot.generation
        _state.value = if (live) CallsSideState(
            process = snapshot, roster = _state.value.roster?.takeIf { it.generation == snapshot.generation }
        ) else CallsSideState()
    }

    internal fun onRoster(roster: CallRoster) {
        // Rosters for any generation but the live core's are dropped, as are all rosters while
        // detached.
        if (core?.generation != roster.generation) return
        _state.value = _state.value.copy(roster = roster)
        core?.setDataSaver(roster.dataSaver, roster.screenUid)
        core?.setKeepCamera(roster.minimized)
        reportVisibleView() // appVideoVisible may have changed
    }

    // ── local-UI surface ──

    private var activityView: CallView by mutableStateOf(CallView.HIDDEN)

    /** Last portrait state reported by [setPortrait]; replayed into every new [core] in [attach]. */
    private var activityPortrait = false

    fun setView(view: CallView) {
        activityView = view
        reportVisibleView()
    }

    /** Passes the activity's orientation on to the call camera. */
    fun setPortrait(portrait: Boolean) {
        activityPortrait = portrait
        core?.setPortrait(portrait)
    }

    /** Embedded in-call video: the uids and big uid the activity shows. */
    private var embedded: List<Int> = emptyList()
    private var embeddedBig: Int? = null
    /**
     * False while the activity shows EXPANDED or PIP, so embedded uids are not pushed to the core
     * then.
     */
    internal val embeddedAllowed: Boolean
        get() = activityView != CallView.EXPANDED && activityView != CallView.PIP

    internal fun setEmbeddedVideo(uids: List<Int>, big: Int?) { embedded = uids; embeddedBig = big; reportVisibleView() }

    private fun reportVisibleView() {
        val roster = _state.value.roster
        val appVisible = roster?.appVideoVisible == true
        // This local shadows the field; `this.embedded` below is the uid list.
        val embedded = embeddedAllowed && appVisible && roster?.camerasCollapsed != true
        if (embedded) core?.setVisibleVideo(this.embedded, embeddedBig)
        else if (activityView != CallView.EXPANDED && activityView != CallView.PIP) core?.setVisibleVideo(emptyList())
        core?.setView(effectiveView(activityView, appVisible))
    }

    /** While the app shows video, any view other than EXPANDED or PIP is reported as GRID. */
    internal fun effectiveView(activity: CallView, appVideoVisible: Boolean): CallView =
        if (appVideoVisible && activity != CallView.EXPANDED && activity != CallView.PIP) {
            CallView.GRID
        } else {
            activity
        }

    fun setVisibleVideo(uids: List<Int>, big: Int? = null) { core?.setVisibleVideo(uids, big) }

    /** Attach a render view for [uid]; [from] is the optional origin view. */
    fun render(uid: Int, view: View?, from: View? = null) { core?.render(uid, view, from) }

    /** Camera controls from the activity, sent for the live generation. */
    fun cameraControl(kind: Int, x: Float, y: Float) {
        val generation = core?.generation ?: return
        core?.cameraControl(generation, kind, x, y)
    }

    fun switchCamera() { core?.generation?.let { core?.switchCamera(it) } }

    fun request(request: CallRequest) {
        val generation = core?.generation ?: return
        // Parsed as (camera off) || hang-up, since && binds tighter than ||.
        if (request.kind == CallRequest.Kind.CAMERA && !request.on ||
            request.kind == CallRequest.Kind.HANG_UP) {
            // Turn the camera off locally before the request reaches main.
            core?.setCamera(generation, false, 0L)
        }
        // Dropped without error when no main-side sender is attached.
        toMain?.invoke(CallIpc.request(generation, request))
    }

    fun onScreenConsent(resultCode: Int, data: Intent) {
        core?.onScreenConsent(IntentConsent(resultCode, data))
    }

    /** Stops screen sharing for the live generation. */
    fun stopScreen() {
        val generation = core?.generation ?: return
        core?.screenStop(generation)
    }

    // ── attach wiring ──

    private var core: CallProcessCore? = null
    private var toMain: ((Message) -> Unit)? = null

    /** The UI's reactive input. */
    private val _state = MutableStateFlow(CallsSideState())
    val state: StateFlow<CallsSideState> = _state.asStateFlow()

    /**
     * Intent-delivered inbound. Requests from a dead generation are ignored;
     * `STOP_SCREEN` maps to [stopScreen].
     */
    fun onStartCommand(intent: Intent?) {
        if (intent?.action != ACTION_REQUEST) return
        // An unknown or missing kind name drops the Intent.
        val kind = intent.getStringExtra(EXTRA_KIND)?.let { k -> CallRequest.Kind.entries.firstOrNull { it.name == k } } ?: return
        // 0 is the default for a missing extra, so such an Intent never matches a live call.
        val generation = intent.getLongExtra(EXTRA_GENERATION, 0)
        if (generation == 0L || core?.generation != generation) return
        // STOP_SCREEN is handled in this process and never forwarded to main.
        if (kind == CallRequest.Kind.STOP_SCREEN) { stopScreen(); return }
        request(CallRequest(kind, intent.getBooleanExtra(EXTRA_ON, false)))
    }

    /** The request Intent addressed to a specific call generation. */
    fun requestIntent(context: Context, generation: Long, request: CallRequest) =
        Intent(context, CallService::class.java).setAction(ACTION_REQUEST)
            .putExtra(EXTRA_KIND, request.kind.name)
            .putExtra(EXTRA_ON, request.on)
            .putExtra(EXTRA_GENERATION, generation)

    const val ACTION_REQUEST = "video.pose.app.calls.REQUEST"
    private const val EXTRA_KIND = "kind"
    private const val EXTRA_ON = "on"
    private const val EXTRA_GENERATION = "generation"
}
