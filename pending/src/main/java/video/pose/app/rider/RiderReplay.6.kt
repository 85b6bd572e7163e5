package video.pose.app.rider

import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.ui.t
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayDisposition
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayTiming

class RiderReplay internal constructor(private val ports: Ports) : AutoCloseable {

    private var live: Surface? = null
    private var pictures: Long = 0L
    private var presses: Long = 0L

    /**
     * Volatile so the identity check in render sees a replacement made on another thread.
     */
    @Volatile
    private var session: Session? = null

    private val state: MutableStateFlow<View> = MutableStateFlow(View.Closed)

    /** Evidence used only to display the live line. */
    private class Delay(val now: CameraNow?, val framePtsUs: Long?, val capturedUs: Long?) {
        val us: Long? get() = delayUs(now, capturedUs)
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

    /** Publishes the view for [current]; a session that is no longer the active one is ignored. */
    private fun render(current: Session) {
        // Identity check, so a late callback from a replaced session cannot overwrite the view of
        // the active one.
        if (session !== current) {
            return
        }
        val progress = current.owner?.progress?.value
        val cursor = current.cursor
        // A stopped session keeps its stop reason; otherwise the stage is derived from player and cursor state.
        val stopped = current.stopped ?: when {
            current.fencing.get() ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            progress != null && current.owner?.hasPlayer == true &&
                    progress.stage !in setOf(
                        IndexedPlaybackOwner.Stage.UNAVAILABLE,
                        IndexedPlaybackOwner.Stage.METADATA_PENDING,
                        IndexedPlaybackOwner.Stage.CLOSED,
                    ) ->
                playing(current, progress)
            current.trouble is Trouble.Unreachable -> {
                // Falls back to the nearby-camera wording when the feed is nearby or the reason
                // says so, even if the source is not NEARBY.
                val text = if (current.feed.source != ReplayFeed.Source.NEARBY &&
                    (current.trouble as Trouble.Unreachable).reason != "waiting_nearby_camera"
                ) {
                    unreachable((current.trouble as Trouble.Unreachable).reason)
                } else {
                    t(
                        "Waiting for the nearby camera. Still trying.",
                        "\u6b63\u5728\u7b49\u5f85\u9644\u8fd1\u7684\u76f8\u673a\uff0c\u4ecd\u5728\u5c1d\u8bd5\u3002",
                    )
                }
                Triple("SERVER_UNREACHABLE", text, Outcome.SERVER_UNREACHABLE)
            }
            current.trouble == Trouble.UnknownRun ->
                Triple(
                    "WAITING_UPLOAD",
                    t(
                        "Waiting for the camera: it has not reported this recording to the server yet",
                        "\u6b63\u5728\u7b49\u5f85\u76f8\u673a\uff1a\u5b83\u5c1a\u672a\u5411\u670d\u52a1\u5668\u62a5\u544a\u8fd9\u6bb5\u5f55\u50cf",
                    ),
                    Outcome.WAITING_UPLOAD,
                )
            !current.answered ->
                Triple("LOOKING", t("Looking for the video", "\u6b63\u5728\u67e5\u627e\u5f55\u50cf"), Outcome.LOOKING)
            // A cursor resumed at the end reports a truncated end when truncated. Otherwise it
            // reports stage WINDOW_END with outcome ENDED.
            cursor.resumedAtEnd ->
                if (cursor.mediaState == ReplayMediaState.TRUNCATED) {
                    ended(cursor, true)
                } else {
                    Triple("WINDOW_END", t("End of this recording", "\u672c\u5f55\u50cf\u7ed3\u675f"), Outcome.ENDED)
                }
            cursor.awaited?.timing == ReplayTiming.UNTRUSTED ->
                Triple("TIMING_UNTRUSTED", TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
            cursor.awaited?.timing == ReplayTiming.UNKNOWN ->
                Triple(
                    "CANNOT_BE_SHOWN",
                    t(
                        "{CANNOT_BE_SHOWN} (timing)",
                        "{CANNOT_BE_SHOWN}\uff08timing\uff09",
                        "CANNOT_BE_SHOWN" to CANNOT_BE_SHOWN,
                    ),
                    Outcome.CANNOT_BE_SHOWN,
                )
            // Must stay above the general reason branch below, or a "timing_untrusted" reason
            // would show as CANNOT_BE_SHOWN instead of TIMING_UNTRUSTED.
            cursor.mediaState == ReplayMediaState.UNAVAILABLE && cursor.reason == "timing_untrusted" ->
                Triple("TIMING_UNTRUSTED", TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
            cursor.mediaState == ReplayMediaState.UNAVAILABLE && cursor.reason != null ->
                Triple(
                    "CANNOT_BE_SHOWN",
                    t(
                        "{CANNOT_BE_SHOWN} ({reason})",
                        "{CANNOT_BE_SHOWN}\uff08{reason}\uff09",
                        "CANNOT_BE_SHOWN" to CANNOT_BE_SHOWN,
                        "reason" to cursor.reason,
                    ),
                    Outcome.CANNOT_BE_SHOWN,
                )
            // A truncated cursor that can still present keeps buffering. Only a non-presentable
            // one reports the end.
            cursor.mediaState == ReplayMediaState.TRUNCATED && cursor.presentable ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            cursor.mediaState == ReplayMediaState.TRUNCATED ->
                ended(cursor, false)
            // Pending timing is checked before presentable, so awaited media with pending timing
            // never shows as buffering.
            cursor.mediaState == ReplayMediaState.PENDING && cursor.awaited?.timing == ReplayTiming.PENDING ->
                Triple("TIMING_PENDING", TIMING_PENDING, Outcome.TIMING_PENDING)
            cursor.mediaState == ReplayMediaState.PENDING && cursor.presentable ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            // Stage JOINING is kept apart for the status line, but the user sees the same
            // Buffering text and outcome.
            cursor.mediaState == ReplayMediaState.PENDING && cursor.joining && cursor.retainedParts > 0 ->
                Triple("JOINING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            // Either retained parts exist, or the awaited part has playable timing with an unknown
            // disposition. Both mean more media is expected; otherwise the next branch blames the
            // upload.
            cursor.mediaState == ReplayMediaState.PENDING && (
                    cursor.retainedParts > 0 ||
                            cursor.awaited.let {
                                it != null && it.timing.playable && it.disposition == ReplayDisposition.UNKNOWN
                            }
                    ) ->
                Triple(
                    "WAITING_MEDIA",
                    t(
                        "Waiting for more video: the next part of this video is not on the server yet",
                        "\u6b63\u5728\u7b49\u5f85\u66f4\u591a\u5f55\u50cf\uff1a\u8fd9\u6bb5\u5f55\u50cf\u7684\u4e0b\u4e00\u90e8\u5206\u5c1a\u672a\u51fa\u73b0\u5728\u670d\u52a1\u5668\u4e0a",
                    ),
                    Outcome.WAITING_MEDIA,
                )
            cursor.mediaState == ReplayMediaState.PENDING ->
                Triple(
                    "WAITING_UPLOAD",
                    t(
                        "Waiting for the camera's upload: no usable video for this recording is on the server yet",
                        "\u6b63\u5728\u7b49\u5f85\u76f8\u673a\u4e0a\u4f20\uff1a\u670d\u52a1\u5668\u4e0a\u8fd8\u6ca1\u6709\u8fd9\u6bb5\u5f55\u50cf\u53ef\u7528\u7684\u89c6\u9891",
                    ),
                    Outcome.WAITING_UPLOAD,
                )
            cursor.mediaState == ReplayMediaState.UNAVAILABLE && cursor.provesNoVideo ->
                Triple(
                    "UNAVAILABLE",
                    t(
                        "This recording holds no video: the camera saved none for it.",
                        "\u6b64\u5f55\u50cf\u6ca1\u6709\u89c6\u9891\uff1a\u76f8\u673a\u672a\u4fdd\u5b58\u89c6\u9891\u3002",
                    ),
                    Outcome.UNAVAILABLE,
                )
            cursor.mediaState == ReplayMediaState.UNAVAILABLE ->
                Triple(
                    "CANNOT_BE_SHOWN",
                    t(
                        "{CANNOT_BE_SHOWN} (no_evidence)",
                        "{CANNOT_BE_SHOWN}\uff08no_evidence\uff09",
                        "CANNOT_BE_SHOWN" to CANNOT_BE_SHOWN,
                    ),
                    Outcome.CANNOT_BE_SHOWN,
                )
            else ->
                Triple(
                    "REST_NOT_SHOWN",
                    t(
                        "This recording's video cannot be shown on this phone (no_playable_part)",
                        "\u672c\u673a\u65e0\u6cd5\u663e\u793a\u8fd9\u6bb5\u5f55\u50cf\u7684\u89c6\u9891\uff08no_playable_part\uff09",
                    ),
                    Outcome.REST_NOT_SHOWN,
                )
        }
        val (stage, text, outcome) = stopped
        // Position is shown only for CLOCKED outcomes, measured from the session's first PTS.
        val position = progress
            ?.takeIf { outcome in CLOCKED }
            ?.let { positionSeconds(it, current.firstPtsUs) }
        val seek = progress
            ?.takeIf {
                // No seek bar while stopped, fencing or with nothing selected, even if the player
                // still reports a range.
                current.stopped == null && !current.fencing.get() && current.selected != null && outcome in SHOWING
            }
            ?.let { shown ->
                val seekStartUs = shown.seekStartUs
                val seekEndUs = shown.seekEndUs
                val mediaPositionUs = shown.mediaPositionUs
                // Requires a non-empty range, because coerceIn would throw on an inverted one.
                // Zero length is rejected as well. Example: start 2_000_000, end 10_000_000,
                // position 12_000_000 gives a seek position of 10_000_000.
                if (seekStartUs != null && seekEndUs != null && mediaPositionUs != null && seekEndUs > seekStartUs) {
                    Seek(
                        shown.segment,
                        seekStartUs,
                        seekEndUs,
                        mediaPositionUs.coerceIn(seekStartUs, seekEndUs),
                        current.generation,
                    )
                } else {
                    null
                }
            }
        // Terminal outcomes count as final only when nothing is still in flight: no stop, no
        // trouble, an answer received, and no paging or polling pending.
        val settled = current.stopped == null && current.trouble == null && current.answered &&
                !cursor.paging && !cursor.wantsPoll
        // Counters are read once so the published view uses a single consistent snapshot.
        val presses = this.presses
        val aspect = current.aspect
        val terminal = settled && outcome in setOf(
            Outcome.TRUNCATED,
            Outcome.REST_NOT_SHOWN,
            Outcome.UNAVAILABLE,
            Outcome.ENDED,
            Outcome.TIMING_UNTRUSTED,
            Outcome.REST_TIMING_UNTRUSTED,
            Outcome.CANNOT_BE_SHOWN,
        )
        val shortenedLine = if (cursor.shortened && outcome in SHOWING) SHORTENED else null
        val pictures = this.pictures
        val playerOpen = current.stopped == null
        val soundWithheld = cursor.withholdsSound && outcome in SHOWING
        val liveLine = live(current, progress, outcome)
        val runActive = cursor.runActive
        // Nearby is true for a nearby feed, or while unreachable trouble is waiting for the nearby
        // camera.
        val nearby = current.feed.source == ReplayFeed.Source.NEARBY ||
                (current.trouble as? Trouble.Unreachable)?.reason == "waiting_nearby_camera"
        // The first-render time is hidden while stopped or fencing, matching the seek bar.
        val firstRenderedAtMs = progress?.firstRenderedAtMs
            ?.takeIf { current.stopped == null && !current.fencing.get() }
        state.value = View(
            true,
            text,
            stage,
            presses,
            aspect,
            outcome,
            position,
            seek,
            terminal,
            shortenedLine,
            pictures,
            playerOpen,
            soundWithheld,
            liveLine,
            nearby,
            runActive,
            firstRenderedAtMs,
        )
        // Runs after the view is published, using the same stage and progress.
        line(current, stage, progress)
    }

    /** The camera's clock and the capture time of the frame on screen, once a frame has rendered. */
    private fun delay(current: Session, progress: IndexedPlaybackOwner.Progress?): Delay {
        // A frame PTS counts only once a first frame has rendered. Before that the capture time
        // stays null.
        val pts = progress?.scheduledFramePtsUs?.takeIf { progress.firstRenderedAtMs != null }
        // Only Run targets have a camera clock. Other targets give a null now.
        val run = (current.selection.target as? PlaybackTarget.Run)?.run
        val now = run?.let { ports.cameraNow?.invoke(it) }
        val capturedUs = pts?.let { current.cursor.capturedUs(it) }
        return Delay(now, pts, capturedUs)
    }

    private fun live(current: Session, progress: IndexedPlaybackOwner.Progress?, outcome: Outcome): String? {
        val cursor = current.cursor
        // Live text is limited to LIVE_LABELLED outcomes and to Run targets. Everything else gets
        // no live line.
        if (outcome !in LIVE_LABELLED) {
            return null
        }
        if (current.selection.target !is PlaybackTarget.Run) {
            return null
        }
        val delay = delay(current, progress)
        val text = liveText(
            cursor.runActive,
            cursor.wantsPoll && cursor.runEndedByStatus,
            progress?.firstRenderedAtMs != null,
            delay.now,
            delay.capturedUs,
        ) ?: return null
        // For a nearby feed, the uploading-rest text becomes a neutral waiting message, since the
        // nearby feed does not use server upload.
        return if (text == UPLOADING_REST && current.feed.source == ReplayFeed.Source.NEARBY) {
            t(
                "Recording ended \u00b7 Waiting for remaining video\u2026",
                "\u5f55\u5236\u5df2\u7ed3\u675f \u00b7 \u6b63\u5728\u7b49\u5f85\u5176\u4f59\u5f55\u50cf\u2026",
            )
        } else {
            text
        }
    }
}
