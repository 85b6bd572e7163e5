package video.pose.app.calls

import kotlinx.coroutines.flow.map
import video.pose.app.ui.calls.InCallActions
import video.pose.app.ui.calls.StageTile

/**
 * Translates the calls side's state into the in-call UI state and wires the
 * UI's actions back to the side. Everything here is a function of a
 * `CallsSideState` snapshot.
 */
object CallsSideUi {

    /** Map the side's state onto the UI state the pure components take. Null = no call. */
    fun of(side: CallsSideState, startedAt: Long): CallUiState? {
        // No process snapshot means no call, so the UI shows nothing rather than a half-built
        // call.
        val session = side.process ?: return null
        // Until a roster arrives, a default roster stamped with the session's generation stands
        // in, so the UI can render the connecting phase.
        val roster = side.roster ?: CallRoster(generation = session.generation)
        // When no person is flagged self, participantId falls back to orEmpty below.
        val me = roster.people.firstOrNull { it.self }
        // The alone warning is due (at 0) while the roster is asking whether the user is still
        // here; otherwise there is none.
        val callSession = CallSession(
            callId = roster.callId,
            group = "",
            generation = session.generation,
            groupName = roster.title,
            participantId = me?.uid?.toString().orEmpty(),
            connectionGeneration = 0,
            phase = when (session.connection) {
                "connected" -> SessionPhase.CONNECTED
                "reconnecting" -> SessionPhase.RECONNECTING
                else -> SessionPhase.JOINING
            },
            snapshot = CallSnapshot(
                callId = roster.callId,
                state = "active",
                aloneWarnAt = if (roster.aloneAsking) 0L else null,
                recording = Recording(
                    // Lit while recording is desired or already on; the state
                    // falls back to the recording flag when it reads "off".
                    desiredEnabled = roster.recordingDesired || roster.recording,
                    state = roster.recordingState.takeIf { it != "off" } ?: if (roster.recording) "on" else "off",
                ),
                participants = roster.people.map { p ->
                    Participant(
                        participantId = p.uid.toString(),
                        displayName = p.name,
                        state = "connected",
                        mic = if (p.mic) "on" else "off",
                        cam = if (p.cam) "on" else "off",
                        rtcUid = p.uid.toLong(),
                    )
                },
            ),
            micOn = session.mic,
            startedAt = startedAt,
        )
        return CallUiState(
            session = callSession,
            remote = session.remote,
            video = video(session, roster),
        )
    }

    /** Collapses the camera's state and note into one [CameraState]. */
    fun camera(process: CallProcessSnapshot): CameraState = when {
        // Order matters: a running or opening camera wins over any note, so DENIED shows only when
        // the camera is neither.
        process.camera == "on" -> CameraState.ON
        process.camera == "opening" -> CameraState.STARTING
        process.cameraNote == "fgs_denied" -> CameraState.DENIED
        else -> CameraState.OFF
    }

    /** The whole wire-shaped [VideoUi] the pure components take, from both raw sources. */
    fun video(process: CallProcessSnapshot, roster: CallRoster): VideoUi {
        // Screen: mine while sharing; otherwise someone else's share, never
        // one's own.
        val mineSharing = process.screen == "on" || process.screen == "opening"
        // screenOwnerUid names the sharing person, while screenUid names the share's own video
        // stream; the two are matched separately.
        val screenOwner = roster.people.firstOrNull { it.uid == roster.screenOwnerUid }
        val screen = when {
            // One's own share, including while it is opening, takes precedence over any share the
            // roster reports.
            mineSharing -> ScreenUi.Mine(starting = process.screen == "opening")
            // The aspect stays null until the share's stream appears in the incoming video list.
            roster.screenUid != null && screenOwner != null && !screenOwner.self ->
                ScreenUi.Other(
                    screenOwner.uid.toString(), screenOwner.name, roster.screenUid.toLong(),
                    process.video.firstOrNull { it.uid == roster.screenUid }?.aspect,
                )
            else -> ScreenUi.None
        }
        return VideoUi(
            flags = VideoFlags(roster.videoEnabled, roster.screenEnabled),
            camera = camera(process),
            remote = process.video,
            screen = screen,
            recording = roster.recording,
            // Self-view mirrors only the front camera.
            cameraFront = process.cameraFront,
            dataSaver = roster.dataSaver,
        )
    }

    /**
     * The uids a layout must keep subscribed to: the screen share plus every
     * published remote tile.
     */
    fun visibleUids(ui: CallUiState, tiles: List<StageTile>): List<Int> {
        // Share uid first, then published remote tiles; own tiles, unpublished tiles and tiles
        // without a uid are skipped. Example: share 7, tiles [mine 1, remote 3 published, remote 4
        // unpublished] gives [7, 3].
        val screen = ui.video.screen as? ScreenUi.Other
        val share = listOfNotNull(screen?.uid?.toInt())
        val uids = tiles
            .filter { !it.mine && it.published }
            .mapNotNull { it.uid }
            .map { it.toInt() }
        return share + uids
    }

    /**
     * Wires the in-call and video controls to [side]'s requests; screen
     * sharing rides the video bundle.
     */
    fun actions(
        side: CallsSide = CallsSide,
        minimize: () -> Unit,
        startShare: () -> Unit,
        cameraPermission: () -> Unit,
        micOn: () -> Boolean,
        recordingOn: () -> Boolean = { false },
        openSettings: () -> Unit = {},
    ): Pair<InCallActions, VideoActions> = Pair(
        InCallActions(
            onLeave = { side.request(CallRequest(CallRequest.Kind.HANG_UP)) },
            onMinimize = minimize,
            onMic = { on -> side.request(CallRequest(CallRequest.Kind.MIC, on)) },
            onToggleRecording = { side.request(CallRequest(CallRequest.Kind.RECORDING, !recordingOn())) },
            onStillHere = { side.request(CallRequest(CallRequest.Kind.STILL_HERE)) },
            onInvite = { side.request(CallRequest(CallRequest.Kind.INVITE)) },
            onOpenSettings = openSettings,
            onReconnect = { side.request(CallRequest(CallRequest.Kind.RECONNECT)) },
            dataSaver = side.state.map { it.roster?.dataSaver == true },
            onDataSaver = { on -> side.request(CallRequest(CallRequest.Kind.DATA_SAVER, on)) },
        ),
        VideoActions(
            onCamera = { enable ->
                side.request(CallRequest(CallRequest.Kind.CAMERA, enable))
            },
            onSwitchCamera = { side.switchCamera() },
            onCameraControl = { kind, dx, dy -> side.cameraControl(kind, dx, dy) },
            onCameraPermission = cameraPermission,
            onStartShare = startShare,
            onStopShare = { side.stopScreen() },
        ),
    )
}
