/*
 * Builds fixed sample album data: rider runs, local camera recordings, safety state,
 * playback-control states and whole screen states, all pinned to one zone, one today and one now
 * instant so relative times resolve identically every time. Rider runs start as RiderRunEvidence
 * values, built from the paired baseline and the manifest helper, and pass through
 * RiderRunState.of. Camera rows start as LocalRecording values and pass through the core
 * cameraRecordings function. screen() feeds both lists through albumListView with the shared zone
 * and date and wraps them, with optional safety state, in AlbumScreenState. Object vals initialise
 * in declaration order, so each val that reads another, such as riderRuns reading evidence or
 * bothSafety reading cameraSafety, must stay below it or initialisation fails.
 */
package video.pose.app.ui.album

import java.time.LocalDate
import java.time.ZoneId
import video.pose.app.ui.PhoneNames
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.RecordAction
import video.pose.core.album.AlbumCameraFilter
import video.pose.core.album.AlbumDisplayDate
import video.pose.core.album.AlbumExecutionPhase
import video.pose.core.album.AlbumHidden
import video.pose.core.album.AlbumMediaState
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumRunId
import video.pose.core.album.AlbumRunSource
import video.pose.core.album.AlbumTab
import video.pose.core.album.AlbumTimingStatus
import video.pose.core.album.CameraDisplayAnchor
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.Freshness
import video.pose.core.album.LocalPlanStatus
import video.pose.core.album.LocalRecording
import video.pose.core.album.ManifestRefusal
import video.pose.core.album.ManifestSummary
import video.pose.core.album.RecordedAudio
import video.pose.core.album.RecordedVideo
import video.pose.core.album.RecordingAssets
import video.pose.core.album.RiderRunContribution
import video.pose.core.album.RiderRunDisplay
import video.pose.core.album.RiderRunEvidence
import video.pose.core.album.RiderRunItem
import video.pose.core.album.RiderRunState
import video.pose.core.album.ServerRunAvailability
import video.pose.core.album.StreamCapture
import video.pose.core.album.albumListView
import video.pose.core.album.cameraRecordings

/**
 * As an object, every val is computed once, on first access, and the same instances are handed to
 * all callers.
 */
object AlbumFixtures {
    /**
     * Passed to albumListView for both lists and to AlbumScreenState, so the grouping of dated
     * items depends only on constants in this object.
     */
    val ZONE: ZoneId = ZoneId.of("UTC")
    /**
     * Passed to albumListView as today; it is the same calendar day as the NOW_MS instant in ZONE,
     * so items only a few hours old fall on today.
     */
    val TODAY: LocalDate = LocalDate.of(2026, 10, 7)

    /** One hour in milliseconds. */
    private const val HOUR = 3_600_000L

    /**
     * The viewing device: every rider run key and every local recording's camera use it, and
     * screen() defaults hidden state to AlbumHidden.none(SELF).
     */
    const val SELF = "dev_00000000000000000000000000000001"
    /**
     * Default camera for run(), first contributor in the multi-camera runs, and the phone named in
     * runSafety.
     */
    const val CAMERA = "dev_00000000000000000000000000000002"
    /**
     * Second contributor in twoCameras and the second-camera run, and also used as the rider id in
     * one ride association of ended-unexpectedly.
     */
    const val SECOND_CAMERA = "dev_00000000000000000000000000000003"
    /**
     * Owner of the default ride association that recording() attaches to each local recording.
     */
    const val RIDER = "dev_00000000000000000000000000000004"
    /**
     * Appears only in ride associations, giving on-phone-uploading and ended-unexpectedly links to
     * more than one rider.
     */
    const val OTHER_RIDER = "dev_00000000000000000000000000000005"

    /** 2026-10-07 10:42 in UTC, "now" for the fixtures. */
    private const val NOW_MS = 1_791_369_720_000L

    /** Baseline evidence: paired, everything else left at its default. */
    private val paired = RiderRunEvidence(pairing = AlbumPairing.PAIRED)

    // --- Manifest summaries -------------------------------------------------

    private fun manifest(
        state: AlbumMediaState,
        reason: String? = null,
        truncation: String? = null,
        shortened: Boolean = false,
        prefix: Boolean = false,
        timing: AlbumTimingStatus = AlbumTimingStatus.NOT_STATED,
        execution: AlbumExecutionPhase = AlbumExecutionPhase.TERMINAL,
    ) = ManifestSummary(
        stateId = state,
        reason = reason,
        truncationReason = truncation,
        pairAltered = shortened,
        isPrefix = prefix,
        timingStatus = timing,
        executionPhase = execution,
    )

    /** Evidence for each [RiderRunDisplay] case. */
    val evidence: Map<RiderRunDisplay, RiderRunEvidence> = mapOf(
        RiderRunDisplay.WAITING_FOR_CAMERA to
            paired.copy(localPlan = LocalPlanStatus.WAITING),
        RiderRunDisplay.CAMERA_ACCEPTED to
            paired.copy(localPlan = LocalPlanStatus.ACCEPTED),
        RiderRunDisplay.RECORDING to
            paired.copy(localPlan = LocalPlanStatus.RECORDING_OBSERVED),
        RiderRunDisplay.LAST_SEEN_RECORDING to
            paired.copy(serverRun = ServerRunAvailability.RECORDING_OBSERVED),
        RiderRunDisplay.OUTCOME_UNCONFIRMED to
            paired.copy(localPlan = LocalPlanStatus.OUTCOME_UNCONFIRMED),
        RiderRunDisplay.PREPARING_REPLAY to
            paired.copy(localPlan = LocalPlanStatus.CAPTURED, manifest = manifest(AlbumMediaState.PENDING)),
        RiderRunDisplay.UPLOADING_SOME_READY to
            paired.copy(
                serverRun = ServerRunAvailability.RECORDED,
                manifest = manifest(AlbumMediaState.PENDING, prefix = true),
            ),
        RiderRunDisplay.READY to
            paired.copy(
                serverRun = ServerRunAvailability.RECORDED,
                manifest = manifest(AlbumMediaState.COMPLETE, prefix = true),
            ),
        RiderRunDisplay.PLAYBACK_SHORTENED to
            paired.copy(manifest = manifest(AlbumMediaState.COMPLETE, shortened = true, prefix = true)),
        RiderRunDisplay.PARTIALLY_AVAILABLE to
            paired.copy(
                manifest = manifest(
                    AlbumMediaState.TRUNCATED,
                    truncation = "stream_ended_early",
                    prefix = true,
                ),
            ),
        RiderRunDisplay.TIMING_NOT_VERIFIED to
            paired.copy(manifest = manifest(AlbumMediaState.UNAVAILABLE, timing = AlbumTimingStatus.REFUSED)),
        RiderRunDisplay.NO_SAFE_INTERVAL to
            paired.copy(manifest = manifest(AlbumMediaState.UNAVAILABLE, reason = "no_provable_interval")),
        RiderRunDisplay.CAMERA_UNPAIRED to
            paired.copy(
                pairing = AlbumPairing.UNPAIRED,
                manifest = manifest(AlbumMediaState.COMPLETE, shortened = true, prefix = true),
            ),
        RiderRunDisplay.UNAVAILABLE to
            paired.copy(manifest = manifest(AlbumMediaState.UNAVAILABLE)),
        RiderRunDisplay.OFFLINE_LAST_CHECKED to
            paired.copy(
                manifest = manifest(AlbumMediaState.COMPLETE, prefix = true),
                manifestFreshness = Freshness.CACHED,
            ),
        RiderRunDisplay.EXPIRED to
            paired.copy(manifest = manifest(AlbumMediaState.COMPLETE), expired = true),
        RiderRunDisplay.NOT_RECORDED to
            paired.copy(localPlan = LocalPlanStatus.REFUSED),
        RiderRunDisplay.RECORDED_NOT_CHECKED to
            paired.copy(serverRun = ServerRunAvailability.RECORDED),
    )

    /**
     * Each run gets exactly one contribution and source BOTH, and is keyed by SELF, session-1 and
     * name, so distinct names give distinct keys. A number of hours is subtracted from NOW_MS as
     * whole hours, for example 5 gives NOW_MS - 18_000_000. A null hoursAgo passes null to
     * ofWallClock, which yields the undated case.
     */
    fun run(
        name: String,
        state: RiderRunState,
        hoursAgo: Long? = 0,
        camera: String = CAMERA,
    ) = RiderRunItem(
        key = AlbumRunId(SELF, "session-1", name),
        sortTime = AlbumDisplayDate.ofWallClock(hoursAgo?.let { NOW_MS - it * HOUR }),
        contributions = listOf(RiderRunContribution(camera, state)),
        source = AlbumRunSource.BOTH,
    )

    /**
     * Names the run after the enum constant, so each display case gets its own key. getValue
     * throws NoSuchElementException for a case missing from evidence, so a new RiderRunDisplay
     * entry needs a matching evidence row, or riderRuns fails when the object initialises.
     */
    fun run(display: RiderRunDisplay, hoursAgo: Long? = 0) =
        run(display.name, RiderRunState.of(evidence.getValue(display)), hoursAgo)

    /** Runs with several cameras: two known, nine unknown, and nine with one
     *  of them known. */
    val twoCameras = RiderRunItem(
        key = AlbumRunId(SELF, "session-1", "two-cameras"),
        sortTime = AlbumDisplayDate.ofWallClock(NOW_MS - 2 * HOUR),
        contributions = listOf(
            RiderRunContribution(CAMERA, RiderRunState.of(evidence.getValue(RiderRunDisplay.READY))),
            RiderRunContribution(
                SECOND_CAMERA,
                RiderRunState.of(evidence.getValue(RiderRunDisplay.TIMING_NOT_VERIFIED)),
            ),
        ),
        source = AlbumRunSource.BOTH,
    )

    /**
     * Has no named contributions, only a count of nine unknown ones, with source SERVER_ONLY, and
     * sorts three hours back, one hour behind twoCameras. nineCamerasOneKnown copies it, keeping
     * this sortTime and the unknown count of nine while adding one readable contribution from
     * CAMERA.
     */
    val nineCameras = RiderRunItem(
        key = AlbumRunId(SELF, "session-1", "nine-cameras"),
        sortTime = AlbumDisplayDate.ofWallClock(NOW_MS - 3 * HOUR),
        contributions = emptyList(),
        source = AlbumRunSource.SERVER_ONLY,
        unknownCameraContributions = 9,
    )

    /** [nineCameras] with one camera's contribution named and readable. */
    val nineCamerasOneKnown: RiderRunItem = nineCameras.copy(
        key = AlbumRunId(SELF, "session-1", "nine-cameras-one-known"),
        contributions = listOf(
            RiderRunContribution(CAMERA, RiderRunState.of(evidence.getValue(RiderRunDisplay.READY))),
        ),
        source = AlbumRunSource.BOTH,
    )

    /**
     * One run per [RiderRunDisplay] case, five hours apart with the last one
     * undated, plus a ready run from the second camera.
     */
    val riderRuns: List<RiderRunItem> = RiderRunDisplay.entries
        .mapIndexed { i, display ->
            val hours = if (i == RiderRunDisplay.entries.lastIndex) null else i * 5L
            // Index i maps to i * 5 hours, so entry 0 is now, entry 1 is 5 hours back and entry 2
            // is 10 hours back. With now at 10:42 in ZONE, those three share today's date, while
            // 15 hours and more land on earlier days. Only the last enum entry gets null and goes
            // undated. The appended second-camera run sits 30 hours back, on the previous day.
            run(display, hoursAgo = hours)
        } + run(
            "second-camera",
            RiderRunState.of(evidence.getValue(RiderRunDisplay.READY)),
            hoursAgo = 30L,
            camera = SECOND_CAMERA,
        )

    /** Evidence combinations beyond the one-per-case rows: manifest truncation,
     *  isPrefix with shortening, refusals, cached freshness and unknown pairing. */
    val riderVariants = listOf(
        run(
            "uploading-shortened",
            RiderRunState.of(
                paired.copy(manifest = manifest(AlbumMediaState.PENDING, shortened = true, prefix = true)),
            ),
        ),
        run(
            "partial-overflow",
            RiderRunState.of(
                paired.copy(
                    manifest = manifest(AlbumMediaState.TRUNCATED, truncation = "coverage_overflow", prefix = true),
                ),
            ),
        ),
        run(
            "not-the-rider",
            RiderRunState.of(
                paired.copy(
                    serverRun = ServerRunAvailability.RECORDED,
                    manifestRefusal = ManifestRefusal.NOT_RUN_RIDER,
                ),
            ),
        ),
        run(
            "unsupported",
            RiderRunState.of(
                paired.copy(
                    manifest = manifest(AlbumMediaState.UNSUPPORTED, execution = AlbumExecutionPhase.UNKNOWN),
                ),
            ),
        ),
        run(
            "offline-recording",
            RiderRunState.of(
                paired.copy(
                    serverRun = ServerRunAvailability.RECORDING_OBSERVED,
                    freshness = Freshness.CACHED,
                ),
            ),
            hoursAgo = null,
        ),
        run(
            "pairing-unknown",
            RiderRunState.of(
                RiderRunEvidence(
                    pairing = AlbumPairing.UNKNOWN,
                    manifest = manifest(AlbumMediaState.COMPLETE),
                ),
            ),
        ),
        run(
            "timing-partly-refused",
            RiderRunState.of(
                paired.copy(
                    manifest = manifest(
                        AlbumMediaState.COMPLETE,
                        prefix = true,
                        timing = AlbumTimingStatus.PARTLY_REFUSED,
                    ),
                ),
            ),
        ),
        run(
            "refusal-remembered",
            RiderRunState.of(
                paired.copy(
                    manifest = manifest(AlbumMediaState.UNAVAILABLE, reason = "no_provable_interval"),
                    manifestFreshness = Freshness.CACHED,
                ),
            ),
        ),
    )

    // --- Camera view: local recordings ----------------------------------------

    private fun recording(
        stream: String,
        hoursAgo: Long?,
        capture: StreamCapture = StreamCapture.ENDED,
        assets: RecordingAssets = RecordingAssets(uploaded = 12),
        audio: RecordedAudio = RecordedAudio.RECORDED,
        runs: List<AlbumRunId>? = listOf(AlbumRunId(RIDER, "session-9", "run-1")),
        durationMs: Long = 198_000,
        video: RecordedVideo = RecordedVideo.SEALED_PART,
    ) = LocalRecording(
        camera = SELF,
        streamUuid = stream,
        bootId = "boot-1",
        createdMs = 100_000 - (hoursAgo ?: 0),
        anchor = hoursAgo?.let { CameraDisplayAnchor(NOW_MS - it * HOUR, 100_000 - it, "boot-1") },
        durationMs = durationMs,
        captureState = capture,
        assetSummary = assets,
        audioTracks = audio,
        rideAssociations = runs,
        videoState = video,
    )

    /**
     * The call resolves to the imported cameraRecordings function, because this property is a List
     * and cannot be invoked. Each recording() sets createdMs to 100_000 minus hoursAgo and builds
     * an anchor pairing wall time NOW_MS - hoursAgo * HOUR with the same elapsed value on boot-1.
     * For example, hoursAgo 26 gives createdMs 99_974 and wall time NOW_MS - 93_600_000. no-date
     * has no anchor and, with hoursAgo treated as 0, the same createdMs of 100_000 as
     * recording-now. runs = null and runs = emptyList() are kept as separate cases, as are the
     * audio NONE and UNKNOWN cases.
     */
    val cameraRecordings: List<CameraRecordingItem> = cameraRecordings(
        SELF,
        listOf(
            // Genuinely live: the tail belongs to an active capture.
            recording(
                "recording-now",
                hoursAgo = 0,
                capture = StreamCapture.WRITING,
                assets = RecordingAssets(local = 3),
            ),
            // Still uploading, associated with two riders' runs.
            recording(
                "on-phone-uploading",
                hoursAgo = 1,
                assets = RecordingAssets(local = 4, uploaded = 8),
                runs = listOf(AlbumRunId(RIDER, "session-9", "run-1"), AlbumRunId(OTHER_RIDER, "session-8", "run-4")),
            ),
            recording("on-phone-uploaded", hoursAgo = 2, audio = RecordedAudio.NONE),
            // Mixed asset states and unknown audio.
            recording(
                "some-requires-internet",
                hoursAgo = 26,
                assets = RecordingAssets(uploaded = 5, cloudOnly = 7),
                audio = RecordedAudio.UNKNOWN,
            ),
            recording(
                "cloud-only",
                hoursAgo = 27,
                assets = RecordingAssets(cloudOnly = 12),
                durationMs = 3_723_000,
            ),
            recording(
                "not-on-this-phone",
                hoursAgo = 50,
                assets = RecordingAssets(uploaded = 10, missing = 2),
                runs = null,
            ),
            // No video part.
            recording(
                "no-video",
                hoursAgo = 51,
                capture = StreamCapture.FAILED,
                assets = RecordingAssets(local = 1),
                runs = emptyList(),
                video = RecordedVideo.NONE,
            ),
            recording(
                "ended-unexpectedly",
                hoursAgo = 52,
                capture = StreamCapture.ABANDONED,
                assets = RecordingAssets(local = 6),
                runs = listOf(
                    AlbumRunId(RIDER, "s", "1"),
                    AlbumRunId(OTHER_RIDER, "s", "2"),
                    AlbumRunId(SECOND_CAMERA, "s", "3"),
                ),
                video = RecordedVideo.UNKNOWN,
            ),
            recording(
                "upload-held-back",
                hoursAgo = 53,
                assets = RecordingAssets(local = 3, uploaded = 9, heldBack = 2),
            ),
            // No display anchor: the date is unknown.
            recording("no-date", hoursAgo = null),
        ),
    )

    // --- Safety state ---------------------------------------------------------

    val cameraSafety = AlbumSafety(
        thisCamera = Face.ThisCamera(local = Face.Local.RECORDING),
    )

    /**
     * Rider-side state only: the camera face shows recording for 12_000 ms with a healthy encoder,
     * and the action offered is STOP. thisCamera is left at its constructor default, just as
     * cameraSafety leaves run at its default.
     */
    val runSafety = AlbumSafety(
        run = AlbumSafety.RiderRun(
            face = Face.Recording(PhoneNames.of(CAMERA), elapsedMs = 12_000, encoderHealthy = true),
            recordAction = RecordAction.STOP,
        ),
    )

    /**
     * Combines the field set in cameraSafety with the field set in runSafety, so both parts are
     * present together. It reads those two vals, which therefore must stay declared above it.
     */
    val bothSafety = AlbumSafety(
        thisCamera = cameraSafety.thisCamera,
        run = runSafety.run,
    )

    // --- Playback-controls state, including the pending tail with a gap ------

    /** Playback-controls states by label, in display order. */
    val playback: Map<String, PlaybackControlsState> = linkedMapOf(
        "rider playing" to PlaybackControlsState(
            playing = true,
            positionMs = 42_000,
            seekableEndMs = 198_000,
        ),
        "rider paused, shortened" to PlaybackControlsState(
            playing = false,
            positionMs = 3_000,
            seekableEndMs = 61_000,
            notices = setOf(PlaybackNotice.SHORTENED),
        ),
        "pending tail, nothing playable yet" to PlaybackControlsState(
            playing = false,
            positionMs = 0,
            seekableEndMs = null,
            isPrefix = true,
        ),
        "pending tail with a gap" to PlaybackControlsState(
            playing = true,
            positionMs = 20_000,
            seekableEndMs = 90_000,
            playableEndMs = 40_000,
            isPrefix = true,
            absentSpans = listOf(UnavailableSpan(40_000, 55_000)),
        ),
        "camera muted" to PlaybackControlsState(
            playing = true,
            positionMs = 10_000,
            seekableEndMs = 198_000,
            sound = PlaybackSound.MUTED,
        ),
        "camera sound on" to PlaybackControlsState(
            playing = true,
            positionMs = 10_000,
            seekableEndMs = 198_000,
            sound = PlaybackSound.ON,
        ),
        "camera no audio" to PlaybackControlsState(
            playing = false,
            positionMs = 198_000,
            seekableEndMs = 198_000,
            sound = PlaybackSound.NONE_RECORDED,
        ),
        "camera yielded to capture" to PlaybackControlsState(
            playing = false,
            positionMs = 77_000,
            seekableEndMs = 198_000,
            sound = PlaybackSound.MUTED,
            notices = setOf(PlaybackNotice.YIELDED_TO_CAPTURE),
        ),
    )

    /**
     * The rider list takes the caller's filter and cameraUnknownMore. The camera list always uses
     * AlbumCameraFilter.All and leaves hasUnknownMore at albumListView's default, so changing
     * filter never narrows camera rows. Both lists share hidden, showingHidden, ZONE and TODAY,
     * and sectionIndexAvailable is always true. A null safety passes no safety state. screen(tab)
     * with every default shows riderRuns and cameraRecordings with nothing hidden for SELF.
     */
    fun screen(
        tab: AlbumTab,
        riders: List<RiderRunItem> = riderRuns,
        cameras: List<CameraRecordingItem> = cameraRecordings,
        filter: AlbumCameraFilter = AlbumCameraFilter.All,
        hidden: AlbumHidden = AlbumHidden.none(SELF),
        showingHidden: Boolean = false,
        safety: AlbumSafety? = null,
        cameraUnknownMore: Boolean = false,
    ) = AlbumScreenState(
        tab = tab,
        rider = albumListView(
            items = riders, hidden = hidden, cameraFilter = filter, zone = ZONE, today = TODAY,
            showHidden = showingHidden,
            hasUnknownMore = cameraUnknownMore,
        ),
        camera = albumListView(
            items = cameras, hidden = hidden, cameraFilter = AlbumCameraFilter.All, zone = ZONE,
            today = TODAY, showHidden = showingHidden,
        ),
        zone = ZONE,
        safety = safety,
        sectionIndexAvailable = true,
    )
}
