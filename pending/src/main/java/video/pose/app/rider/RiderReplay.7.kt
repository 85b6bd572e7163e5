package video.pose.app.rider

import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.app.ui.t
import video.pose.core.interval.TimeAnchor
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplayTiming

/**
 * Plays a replay of the current run and reports what is on screen.
 */
class RiderReplay(
    private val scope: CoroutineScope,
    private val source: MutableStateFlow<ReplaySource>,
    private val foreground: StateFlow<Boolean>,
    private val writerClockSynced: StateFlow<Boolean>,
    private val roots: ReplayRoots,
    state: MutableStateFlow<View>,
    elapsedMs: () -> Long,
    log: (String) -> Unit,
    /** Shuts the clips' writer fence down. */
    private val fenceDrain: FenceDrain,
    /** Pipeline-failure pauses. */
    private val failurePausesMs: List<Long> = FAILURE_PAUSES_MS,
    /** Ranges that can never be delivered intact. */
    irrecoverable: StateFlow<PendingTelemetryUpload.Irrecoverable?> = MutableStateFlow(null),
    /** The replay-boundary verdict per parsed camera-clock span. */
    remapLog: Set<String>? = null,
    /** Loads the clock-domain remap facts for one run. */
    recoverRemapFacts: RemapFactsLoad = { _, _ -> null },
) : AutoCloseable {
    private val log = log!!

    private val elapsedMs = elapsedMs!!

    private val state = state!!

    private var job: Job? = null

    @Volatile
    private var session: Session? = null

    /** The live run's facts and current interval; null while not published yet. */
    data class ReplaySource(val facts: LiveRun.Facts?, val currentInterval: TimeAnchor.Interval?)

    /** What a start means for a requested range. */
    data class RangeStart(
        val target: ReplayRange,
        /** Live: playback follows the tail as it grows. */
        val live: Boolean,
    )

    /** One run's known ranges, ordered. */
    private data class RunRanges(val owner: SessionOwnerId, val run: SegmentKey, val ranges: List<ReplayRange>)

    /** The live run's facts and its verified cache. */
    data class LiveRun(val facts: Facts, val cache: VerifiedReplayCache, val close: () -> Unit) {
        data class Facts(
            val owner: SessionOwnerId,
            val pairingId: PairingId,
            val riderToken: String?,
            val run: SegmentKey,
            val timing: RiderControl.Timing?,
        )
    }
    private sealed interface Trouble {
        data class Unreachable(val reason: String) : Trouble
        data object Unknown : Trouble
        data class IndexRejected(val from: SequenceIndex) : Trouble
    }

    /** One playback: its owner, reader and cursor. */
    private class Session(
        val live: LiveRun?,
        val owner: IndexedPlaybackOwner?,
        val reader: VerifiedOriginalByteReader?,
        val cursor: IndexedPlaybackCursor,
        /** The first frame's presentation time, if known. */
        val firstPtsUs: Long?,
        var trouble: Trouble?,
    ) {
        /**
         * The last stage logged for this session. A new session starts with null, so its first
         * stage is always logged.
         */
        var logged: String? = null

        /** The last error, if any. */
        var lastError: String? = null
    }

    /** The live delay's inputs: the camera's now and the shown frame's times. */
    private class Delay(val now: CameraNow?, val framePtsUs: Long?, val capturedUs: Long?) {
        /**
         * This is recomputed on every read from the stored inputs.
         */
        val us: Long?
            get() = delayUs(now, capturedUs)
    }

    enum class Outcome {
        CLOSED,
        LOOKING,
        WAITING_UPLOAD,
        WAITING_MEDIA,
        SERVER_UNREACHABLE,
        BUFFERING,
        BUFFERING_INCOMPLETE,
        BUFFERING_UNREACHABLE,
        LOADED,
        FIRST_FRAME,
        PLAYING,
        ENDED,
        TRUNCATED,
        REST_NOT_SHOWN,
        UNAVAILABLE,
        TIMING_UNTRUSTED,
        REST_TIMING_UNTRUSTED,
        TIMING_PENDING,
        CANNOT_BE_SHOWN,
        PAIRING_ENDED,
        AUTHORITY_CHANGED,
        PLAYER_ERROR,
    }

    /** What the replay screen shows. */
    class View(
        val target: ReplayRange?,
        /** The run being watched. */
        val run: RunRef?,
        val available: List<ReplayRange>,
        /** The operator's target in the browser. */
        val probe: RunRef?,
        val status: Status,
        /** What blocks the picture, in words; null when nothing does. */
        val trouble: String?,
        /** The live delay text, or null. */
        val live: String?,
        val liveAuthoritative: Boolean,
        val now: Long,
        /** The error to print, or null. */
        val shown: String?,
        /** The playback is buffering. */
        val loading: Boolean,
        val viewport: Object?,
        val reference: RiderViewportReference?,
        /** Cancels the active recording, or null when none is active. */
        val stopRecordingReference: (() -> Unit)?,
        val recordingStarting: Boolean,
        val capturing: Boolean,
        val compilingReference: Boolean,
        val unavailable: String?,
        val manualLive: ManualLiveDestination?,
        val manualReturn: ManualLiveReturn?,
        val manualRecentTiming:
            video.pose.core.interval.StableValue<video.pose.core.interval.CelestinoWallInterval>,
        val seekWall: ((video.pose.core.time.PhoneWallTime) -> Unit)?,
    ) {
        /** De-duplicates logs. */
        val key: String
            get() =
                listOf(run, availableKey(available), probe, status, trouble, live, shown, loading, viewport, recordingAvailability, captureAvailability).joinToString(
                    "|${'$'}",
                )

        /**
         * This is folded into key, so a change to any field here produces a new key and a new log
         * line. That includes a candidate interval's bounds or source.
         */
        internal val recordingAvailability: String
            get() = "${'$'}&${reference?.recordingKey}|${capturing}|${compilingReference}|${stopRecordingReference != null}|${unavailable}|${
                recordingIntervalTrust(
                    manualRecentTiming,
                )
            }"

        internal val captureAvailability: String
            get() = "${'$'}&${manualLive}|${seekWall != null}"

        /**
         * Only a candidate carries details into the key; Unknown and Trusted reduce to fixed
         * words.
         */
        private fun recordingIntervalTrust(
            timing: video.pose.core.interval.StableValue<video.pose.core.interval.CelestinoWallInterval>,
        ): String = when (timing) {
            is video.pose.core.interval.StableValue.Unknown -> "unknown"
            is video.pose.core.interval.StableValue.Trusted -> "trusted"

            is video.pose.core.interval.StableValue.Candidate -> {

                val interval = timing.value

                "candidate:${interval.start.value}:${interval.endExclusive.value}:${
                    timing.trust.intervalSource.name
                }:${timing.trust.reviewedWallInterval}"
            }
        }

        override fun toString(): String =
            "run=" + run + " available=" + available.size + " site=" + available + " target=" + target + " trouble=" + trouble + " live=" + live + " shown=" + shown + " loading=" + loading + " viewport=" + viewport
    }

    /** Logs the live delay's inputs while [current] is still the session. */
    private fun delayLine(current: Session) {
        // A session that has been replaced logs nothing, so a late call for an old playback cannot
        // mix its numbers into the current one.
        if (session !== current) {
            return
        }
        // With no owner there is no progress, and the position is logged as -1.
        val progress = current.owner?.progress?.value
        val d = delay(current, progress)
        log(
            "live_delay segment=${current.cursor.playingOrdinal} framePtsUs=${d.framePtsUs ?: -1L}" +
                " frameCaptureUs=${d.capturedUs ?: -1L} cameraNowUs=${d.now?.elapsedUs ?: -1L}" +
                " mappingUncertaintyUs=${d.now?.uncertaintyUs ?: -1L} delayMs=${d.us?.let { it / 1000 } ?: "-"}" +
                " positionMs=${progress?.mediaPositionUs?.let { it / 1000 } ?: -1L} elapsedMs=${elapsedMs()}" +
                " label=${state.value.live?.replace(' ', '_') ?: "-"}",
        )
    }

    /** The stage name, the words and the outcome for a session whose player reports [progress]. */
    private fun playing(current: Session, progress: IndexedPlaybackOwner.Progress): Triple<String, String, Outcome> {
        val cursor = current.cursor
        val first = current.firstPtsUs
        val waiting = waitingFor(
            if (progress.stage == IndexedPlaybackOwner.Stage.SEGMENT_END) 0 else cursor.partsAhead,
            current.trouble != null,
            cursor.wantsPoll,
        )
        // Only a finished segment asks why the next part is held back.
        val timing = cursor.awaited?.timing
        val next = if (progress.stage == IndexedPlaybackOwner.Stage.SEGMENT_END) timing else null
        val outcome = when (progress.stage) {
            IndexedPlaybackOwner.Stage.PLAYER_ERROR -> Outcome.PLAYER_ERROR
            IndexedPlaybackOwner.Stage.SEGMENT_END -> when (next) {
                ReplayTiming.UNTRUSTED -> Outcome.REST_TIMING_UNTRUSTED
                ReplayTiming.UNCERTAIN -> Outcome.REST_NOT_SHOWN
                // An unreachable server outranks pending timing, so the rider sees the connection
                // problem rather than the verification wait.
                ReplayTiming.PENDING ->
                    if (waiting == Outcome.BUFFERING_UNREACHABLE) waiting else Outcome.TIMING_PENDING
                else -> waiting
            }
            IndexedPlaybackOwner.Stage.WINDOW_END -> {
                // A truncated window returns ended's result early, so none of the text or clock
                // below is built for it.
                if (cursor.mediaState == ReplayMediaState.TRUNCATED) {
                    return ended(cursor, true)
                }
                Outcome.ENDED
            }
            IndexedPlaybackOwner.Stage.BUFFERING -> waiting
            IndexedPlaybackOwner.Stage.NATIVE_READY -> Outcome.LOADED
            else -> when {
                progress.firstRenderedAtMs == null -> Outcome.LOADED
                // PLAYING needs a scheduled frame strictly after the first frame's time. With
                // firstPtsUs unknown the outcome stays FIRST_FRAME.
                first != null && progress.scheduledFramePtsUs?.let { it > first } == true -> Outcome.PLAYING
                else -> Outcome.FIRST_FRAME
            }
        }
        // No clock is shown until a frame has rendered or some media has played. Until then the
        // buffering and pending texts carry no suffix.
        val clock = if (progress.firstRenderedAtMs == null && progress.playedBeforeUs <= 0L) {
            ""
        } else {
            " · " + Companion.clock(progress, first)
        }
        val text = when (outcome) {
            Outcome.PLAYER_ERROR -> t(
                "Replay stopped: a video part could not be read or decoded ({playerError}). Close replay and press Replay again.",
                "回放已停止：视频的一部分无法读取或解码（{playerError}）。请关闭回放并再次点击回放。",
                "playerError" to progress.playerError,
            )
            Outcome.ENDED -> t("End of this recording", "本录像结束")
            Outcome.REST_TIMING_UNTRUSTED -> REST_TIMING_UNTRUSTED
            Outcome.REST_NOT_SHOWN -> t(
                "End of what can be shown of this recording (timing)",
                "这段录像可显示的部分到此结束（timing）",
            )
            // clock is either empty or already starts with its separator, so it is appended
            // without a space.
            Outcome.TIMING_PENDING -> TIMING_PENDING + clock
            Outcome.BUFFERING_INCOMPLETE -> t(
                "Waiting for the camera's upload: the next part of this video is not on the server yet{clock}",
                "正在等待相机上传：这段录像的下一部分尚未出现在服务器上{clock}",
                "clock" to clock,
            )
            Outcome.BUFFERING_UNREACHABLE -> t(
                "Cannot reach the video server; whether more of this video is uploaded is not known. Still trying.{clock}",
                "无法连接视频服务器；这段录像是否已上传更多尚不可知，仍在尝试。{clock}",
                "clock" to clock,
            )
            Outcome.BUFFERING -> t("Buffering{clock}", "正在加载{clock}", "clock" to clock)
            Outcome.LOADED -> t(
                "Video loaded. Waiting for the first frame.",
                "视频已加载，正在等待第一帧画面。",
            )
            Outcome.FIRST_FRAME -> t("First frame shown", "已显示第一帧画面")
            else -> t(
                "Playing · {a} · 1.0×",
                "正在播放 · {a} · 1.0×",
                "a" to Companion.clock(progress, first),
            )
        }
        // The stage name is returned, not the outcome name, and line uses it to detect changes.
        return Triple(progress.stage.name, text, outcome)
    }

    /** Logs [stage] once per change. */
    private fun line(current: Session, stage: String, progress: IndexedPlaybackOwner.Progress?) {
        // Only a change of stage is logged, so position changes within one stage produce no new
        // line.
        if (current.logged == stage) {
            return
        }
        current.logged = stage
        val position = progress?.mediaPositionUs?.let { it / 1000 }
        log(
            "stage=$stage positionMs=${position ?: "-"} partsAdmitted=${current.cursor.admittedParts}" +
                " mediaState=${current.cursor.mediaState} reason=${current.cursor.reason ?: "-"}" +
                " bytesVerified=${current.reader?.verifiedBytes ?: 0L}" +
                " lastError=${current.lastError ?: (current.trouble as? Trouble.Unreachable)?.reason ?: "-"}",
        )
    }

    /** The camera's elapsed clock mapped onto ours, with the bound of that mapping, both in microseconds. */
    data class CameraNow(val elapsedUs: Long, val uncertaintyUs: Long)

    companion object {
        /** Shown after the recording ended while the rest of its video is still uploading. */
        val UPLOADING_REST: String
            get() = t(
            "Recording ended · Uploading remaining video…",
            "录制已结束 · 正在上传其余录像…",
        )

        /**
         * Each of these texts is a getter, so t runs on every read rather than once.
         */
        val DELAY_UNAVAILABLE: String
            get() = t("Delay unavailable", "延迟不可用")

        /** Whole seconds; from 10 s on rounded to the nearest 5 s. */
        fun behindText(delayUs: Long): String {
            if (delayUs < 1_000_000L) {
                return t("Less than 1 s behind.", "落后不到 1 秒。")
            }
            // Worked numbers: 1_499_999 µs rounds to 1 s, and 12_400_000 µs rounds to 12 s. From
            // 10 s on, (12 + 2) / 5 * 5 gives 10 while 13 gives 15, so each whole second goes to
            // its nearest multiple of 5.
            val rounded = (delayUs + 500_000) / 1_000_000
            val shown = if (rounded < 10) rounded else ((rounded + 2) / 5) * 5
            return t("About {a} s behind", "落后约 {a} 秒", "a" to shown)
        }

        /**
         * The camera's now mapped onto the rider's clock, or null when the boots differ or a
         * camera bound is missing or negative.
         */
        internal fun mappedCameraNow(timing: RiderControl.Timing?, rider: TimeAnchor?): CameraNow? {
            if (timing == null || rider == null) {
                return null
            }
            // From another boot the two clocks bear no relation, so nothing can be mapped.
            if (rider.bootId != timing.riderBoot || timing.cameraBoot == null) {
                return null
            }
            val cameraMs = timing.cameraStartsAtElapsedMs ?: return null
            val cameraUnc = timing.cameraUncertaintyMs ?: return null
            // Only the camera bound is checked for a negative value here; rider.uncertaintyMs is
            // added as it is.
            if (cameraUnc < 0L) {
                return null
            }
            // Rider time passed since the timing was taken, added to the camera's elapsed time at that instant;
            // the bounds of both sides add up.
            val cameraNowUs = (rider.elapsedMs - timing.startsAtElapsedMs + cameraMs) * 1000L
            val uncertaintyUs = (rider.uncertaintyMs + cameraUnc) * 1000L
            return CameraNow(cameraNowUs, uncertaintyUs)
        }

        /**
         * The delay from capture to the camera's now. Null when the mapping is looser than 1 s, or when the
         * frame lies more than 0.5 s after the camera's now.
         */
        internal fun delayUs(now: CameraNow?, capturedUs: Long?): Long? {
            // Exactly 1 s of uncertainty is still accepted; only a looser mapping gives null.
            if (now == null || capturedUs == null || now.uncertaintyUs > 1_000_000L) {
                return null
            }
            val delay = now.elapsedUs - capturedUs
            // A frame up to 0.5 s ahead of the camera's now still yields a negative delay.
            // behindText reports any value under 1 s, negative ones included, as less than 1 s
            // behind.
            return if (delay < -500_000L) {
                null
            } else {
                delay
            }
        }

        /**
         * The camera's now for [run] when [view] is about that run; the run owner's target timing is used
         * whenever the view lists targets.
         */
        internal fun cameraNowFor(view: RiderControl.View, run: ReplayRun, rider: TimeAnchor?): CameraNow? {
            // A view about another run gives null, even if its timing would map.
            if (view.run != run.key) {
                return null
            }
            val timing = if (view.targets.isEmpty()) {
                view.timing
            } else {
                // With targets listed, an owner missing from them gives a null timing and so no
                // mapping. view.timing is not used as a fallback.
                view.targets[run.owner]?.timing
            }
            return mappedCameraNow(timing, rider)
        }

        /** The words for the corner while following live. */
        internal fun liveText(
            runActive: Boolean,
            pendingAfterEnd: Boolean,
            pictureShown: Boolean,
            now: CameraNow?,
            capturedUs: Long?,
        ): String? {
            // The run state is checked before the picture, so after the run ends the upload note
            // shows even when no frame is on screen.
            if (!runActive) {
                return if (pendingAfterEnd) UPLOADING_REST else null
            }
            if (!pictureShown) {
                return null
            }
            val delay = delayUs(now, capturedUs)
            // Once a picture is shown the corner is never empty; a delay that cannot be computed
            // shows DELAY_UNAVAILABLE.
            return delay?.let { behindText(it) } ?: DELAY_UNAVAILABLE
        }

        val SHORTENED: String
            get() = t(
            "Playback shortened to exclude uncertain timing boundaries.",
            "回放已缩短，去除了时间不确定的边界。",
        )

        val TIMING_UNTRUSTED: String
            get() = t(
            "This recording's timing could not be verified, so it cannot safely be shown.",
            "这段录像的计时无法验证，因此无法安全显示。",
        )

        val REST_TIMING_UNTRUSTED: String
            get() = t(
            "The rest of this recording's timing could not be verified, so it cannot safely be shown.",
            "这段录像其余部分的计时无法验证，因此无法安全显示。",
        )

        val TIMING_PENDING: String
            get() = t(
            "Timing is still being checked. Video awaiting verification is not shown.",
            "正在检查计时。等待验证的视频不会显示。",
        )

        /** The stop message when the video could not be stopped cleanly; [cause] is "timing" or a bounds change. */
        internal fun fenceFailure(cause: String): String = t(
            "Replay stopped: the video could not be stopped cleanly when ",
            "回放已停止：当",
        ) + (if (cause == "timing") t(
            "its timing verification was withdrawn", "计时验证被撤回") else t("its bounds changed", "边界发生变化")) + t(
            ". Close replay and press Replay again.", "时，视频未能干净地停止。请关闭回放并再次点击回放。",
        )

        /**
         * This must be assigned before any RiderReplay is built without failurePausesMs. The
         * default reads it, and reading an unassigned lateinit throws.
         */
        lateinit var FAILURE_PAUSES_MS: List<Long>
    }
}
