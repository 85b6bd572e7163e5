package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CallController(
    private val remote: CallsRemote,
    private val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val groupName: (String) -> String = { it },
    private val displayName: () -> String = { "" },
    private val trace: (String) -> Unit = {},
    private val cameraStripPrefs: CallCameraStripPrefs? = null,
) {
    private val _dataSaver = MutableStateFlow(cameraStripPrefs?.dataSaver() == true)
    val dataSaver: StateFlow<Boolean> = _dataSaver.asStateFlow()

    fun setDataSaver(on: Boolean) {
        // Returning on an unchanged value avoids a redundant save and roster resend.
        if (_dataSaver.value == on) return
        _dataSaver.value = on
        cameraStripPrefs?.saveDataSaver(on)
        // The roster is resent only while a session exists. Otherwise the new value is simply
        // picked up later.
        _session.value?.let { sendRoster(it) }
    }

    // The camera strip's resting corner. Persisted through [cameraStripPrefs] and sent with the
    // roster. Unlike [camerasCollapsed] below, this is the durable user choice.
    private val _cameraCorner = MutableStateFlow(cameraStripPrefs?.corner() ?: "BOTTOM_END")
    val cameraCorner: StateFlow<String> = _cameraCorner.asStateFlow()

    /** Move the camera strip to one of the four corners, persist it, and resend the roster.
     *  Unknown corners are ignored. */
    fun setCameraCorner(corner: String) {
        // Only these four names are accepted. Anything else leaves the corner and prefs untouched.
        if (corner !in listOf("TOP_START", "TOP_END", "BOTTOM_START", "BOTTOM_END")) return
        if (corner == _cameraCorner.value) return
        _cameraCorner.value = corner
        cameraStripPrefs?.saveCorner(corner)
        _session.value?.let { sendRoster(it) }
    }

    // Transient in-call UI state; not persisted.
    private val _camerasCollapsed = MutableStateFlow(false)
    val camerasCollapsed: StateFlow<Boolean> = _camerasCollapsed.asStateFlow()

    /** Set whether the active-cameras layer is collapsed. */
    fun setCamerasCollapsed(collapsed: Boolean) {
        if (_camerasCollapsed.value == collapsed) return
        _camerasCollapsed.value = collapsed
        _session.value?.let { sendRoster(it) }
    }

    /**
     * The id of my own present-mode video track, or null. Set from other threads, hence volatile.
     */
    @Volatile
    private var ownPresentVideo: String? = null

    fun setOwnPresentVideo(id: String?) {
        ownPresentVideo = id
    }

    // Event/state channels for the UI.
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session.asStateFlow()

    // With no subscriber, or with 8 events already buffered for a slow one, an emitted event is
    // lost rather than suspending the emitter.
    private val _events = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<CallEvent> = _events.asSharedFlow()

    private val _audioOwned = MutableStateFlow(false)
    val audioOwned: StateFlow<Boolean> = _audioOwned.asStateFlow()
    private val _rejoin = MutableStateFlow<String?>(null)
    val rejoin: StateFlow<String?> = _rejoin.asStateFlow()

    private val _remote = MutableStateFlow<List<RemoteAudio>>(emptyList())
    val remoteAudio: StateFlow<List<RemoteAudio>> = _remote.asStateFlow()

    private var wantMic = true
    private var wantCamera = false

    // The camera/screen "want" state.
    private var lastCamera: String = "off"
    private var lastScreen: String = "off"

    private var autoPresent: PresentAutofull = PresentAutofull()

    private var online = true
    private var attemptInFlight = false
    private var reported = false
    private var hostGeneration: Long? = null
    private var busy = false
    private var linkName: String? = null
    private var autoRecordCall: String? = null
    private var autoRecordedCall: String? = null
    private var resumeCamera = false
    private var foldKey: String? = null
    private var entries = 0L
    private var joinedAt = 0L
    private var lastCamShape: String? = null
    private var parked = false
    private var priorRtcSurface = false
    private var appVisible = false
    private var lastError: ConnectError? = null
    private var pendingRtcSurface: Boolean? = null
    private var presentVideoPending = false
    private var retryJob: Job? = null
    private var returnToAppSeq = 0L
    private var routedPresent: String? = null
    private var rtcSurface = false
    private var screenJob: Job? = null
    private var ticker: Job? = null

    init {
        scope.launch { host.events.collect { onHostEvent(it) } }
        scope.launch { host.state.collect { onHostState(it) } }
        scope.launch { host.pulse.collect { onPulse() } }
        scope.launch { _session.collect { onSessionChange(it) } }
        store.onChange { onStoreChange(it) }
    }

    fun startOrJoin(group: String, generation: Long, micOn: Boolean = true, camera: Boolean = false) {
        // Set busy before launching so a second call during the join attempt is refused. It is
        // cleared in finally, so a throwing begin never leaves joins blocked.
        if (busy || _session.value != null) return
        busy = true
        wantCamera = camera
        scope.launch {
            try { begin(group, generation, micOn, null) } finally { busy = false }
        }
    }

    /**
     * Emits a toast through the controller's own event bus.
     */
    fun toast(key: ToastKey) {
        // The tryEmit result is ignored, so a toast emitted while the buffer is full is silently
        // dropped.
        _events.tryEmit(CallEvent.Toast(key))
    }

    /**
     * Join a call through a link token, optionally under the given display name.
     */
    fun enterByLink(token: String, micOn: Boolean = true, name: String? = null, camera: Boolean = false) {
        // Same guard as startOrJoin: a session or an in-flight attempt makes this a no-op.
        if (busy || _session.value != null) return
        busy = true
        wantCamera = camera
        // A blank or whitespace-only name becomes null, and "  x " becomes "x".
        linkName = name?.trim()?.takeIf { it.isNotEmpty() }
        scope.launch {
            // Link joins pass an empty group and generation 0, and the token goes in instead.
            try { begin("", 0L, micOn, token) } finally { busy = false }
        }
    }

    companion object {
        const val CONNECTING_EVERY_MS = 20000L
        const val ENDED_SHEET_MIN_MS = 10000L
        const val MAX_RETRIES = 8
        const val NOTICE_TOKEN_EXPIRING = "token_expiring"

        val BACKOFF_MS = longArrayOf(1000L, 2000L, 4000L, 8000L, 15000L, 30000L)

        /**
         * The camera starts on join only when the call opens in "video" mode and video is enabled.
         */
        fun wantsCameraOnJoin(call: CallSnapshot): Boolean =
            call.initialMode == "video" && call.videoEnabled

        /**
         * Attempts are 1-based and clamped to the table: attempt 1 gives 1000, attempt 3 gives
         * 4000, and attempt 0 or below gives 1000. Attempt 6 and above all give 30000.
         */
        fun backoffMs(attempt: Int): Long =
            BACKOFF_MS[(attempt - 1).coerceIn(0, BACKOFF_MS.size - 1)]
    }
}
