/*
 * Plays a camera's indexed recording on the rider's phone as a series of sessions, each opened by
 * open with its own feed, byte reader, playback owner and cursor, and torn down by release. A
 * follow loop per session pages the feed's manifest into the cursor and paces the next poll, and
 * render turns cursor, player progress and trouble into the View the screen collects. When bounds
 * or timing are withdrawn, or the feed hands over to the cloud, fence tears down the owner's
 * output and blanks the on-screen surface; only after both are acknowledged does rebuild open a
 * new session. Callbacks compare their session with the current one by identity and drop stale
 * work.
 */
package video.pose.app.rider

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.compose.ui.unit.Dp
import androidx.media3.exoplayer.RenderersFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.media.playback.ReplayOutputFence
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.IndexedPlaybackSelection
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import video.pose.app.media.playback.IndexedPlaybackSelectedRun
import video.pose.app.media.playback.ReplayPartTrace
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayResume
import video.pose.core.region.TelemetryBeacon
import kotlinx.coroutines.cancel
import video.pose.app.ui.t
import video.pose.core.media.ReplayManifestResult
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.media.ReplayManifestPage
import kotlinx.coroutines.sync.withLock
import video.pose.app.media.playback.ReplayUrlRefresh
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayAtHome
import video.pose.core.media.ReplayDisposition
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayTiming
import kotlin.Triple
import video.pose.core.interval.TimeAnchor
import video.pose.core.media.ReplayRun
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import video.pose.app.AppGraph
import video.pose.app.NearbyReplayFeed
import kotlin.jvm.internal.Ref
import video.pose.app.BuildConfig
import video.pose.app.media.HttpReplayManifest
import video.pose.core.media.ReplayManifestSource
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.AlbumAuthority

/**
 * Indexed replay for the rider's phone. Drives an [IndexedPlaybackOwner] and its
 * [IndexedPlaybackCursor] from the main thread, and fences the picture and the
 * sound before a session is rebuilt or ended.
 */
class RiderReplay(
    private val context: Context,
    parent: CoroutineScope,
    internal val ports: Ports,
    /** Where diagnostic lines go. */
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    /** The one clock the fences measure with. */
    internal val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    /** Builds the renderers the playback engine gets for a given output fence. */
    private val renderers: (Context, ReplayOutputFence) -> RenderersFactory =
        { c, fence -> ReplayOutputFence.Renderers(c, fence) },
    /** How long a fence's teardown is waited for. */
    private val fenceTimeoutMs: Long = 3_000,
) : AutoCloseable {

    /** Where the replay session stands. */
    enum class Outcome {
        /**
         * The sets in the companion group these outcomes: which views may carry a live line, a
         * seek window or a running clock, which allow a manual check, and which render counts as
         * terminal. A new outcome only takes part in those features once it is added to the
         * matching sets.
         */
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

    companion object {
        const val TAG = "PoseReplay"

        const val LIVE_POLL_MS = 500L

        /**
         * Period of the repaint loop started in open, which re-renders an active run and logs its
         * live-delay inputs once per tick while the replay is shown.
         */
        const val BEHIND_TICK_MS = 1_000L
        /**
         * Bounds of the idle backoff in follow: the pause starts at 1 s and doubles after each
         * idle poll up to 5 s, so successive waits run 1, 2, 4, 5, 5 seconds; any progress in
         * admitted parts resets it to 1 s.
         */
        const val POLL_MIN_MS = 1_000L
        const val POLL_MAX_MS = 5_000L

        /**
         * How long blank waits for the tainted surface to be reported gone before it fails the
         * fence with "blank_timeout".
         */
        const val BLANK_TIMEOUT_MS = 5_000L

        /**
         * delayUs still accepts a frame whose capture time lies up to this much after the mapped
         * camera now, absorbing clock error; a frame further ahead gives no delay.
         */
        const val NEGATIVE_TOLERANCE_US = 500_000L
        /**
         * A camera-now mapping whose summed uncertainty exceeds this is too loose to support any
         * delay figure; exactly 1_000_000 µs is still accepted.
         */
        const val MAX_MAPPING_UNCERTAINTY_US = 1_000_000L

        const val SHARED_PAGE_WAIT_MS = 3_000L

        /**
         * Waits after consecutive unreachable polls in follow: the first failure waits 1 s, the
         * second 2 s, the third and every later one 5 s. Each wait ends early when a manual check
         * arrives.
         */
        private val FAILURE_PAUSES_MS = listOf(1_000L, 2_000L, 5_000L)

        /**
         * Outcomes for which live() may produce a corner line; ended, refused and failed outcomes
         * never carry one.
         */
        private val LIVE_LABELLED = setOf(
            Outcome.FIRST_FRAME,
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.LOADED,
            Outcome.TIMING_PENDING,
        )
        /**
         * Outcomes in which a picture may be on screen. render uses this set to decide whether to
         * publish a seek window, the shortened notice and the withheld-sound notice.
         */
        private val SHOWING = setOf(
            Outcome.LOADED,
            Outcome.FIRST_FRAME,
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.ENDED,
            Outcome.TRUNCATED,
            Outcome.REST_NOT_SHOWN,
            Outcome.REST_TIMING_UNTRUSTED,
        )
        /**
         * Outcomes for which render publishes a position in seconds; every other outcome leaves
         * the position null.
         */
        private val CLOCKED = setOf(
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.TIMING_PENDING,
        )

        /**
         * Truncation reasons that ended() reports as parts the camera did not save (TRUNCATED).
         * timing_untrusted has its own outcomes, and any other reason, including "unknown", is
         * reported as REST_NOT_SHOWN.
         */
        private val NOT_SAVED = setOf(
            "not_indexed",
            "source_missing",
            "source_corrupt",
            "init_source_missing",
            "init_source_corrupt",
            "stream_ended_early",
        )

        /**
         * Suffix for manifest log lines: the server field is always logged as "-", followed by the
         * page's coverage version.
         */
        internal fun timing(page: ReplayManifestPage): String =
            "server=- publication=${page.coverageVersion}"

        /** Shown after the recording ended while the rest of its video is still uploading. */
        val UPLOADING_REST: String
            get() = t(
            "Recording ended · Uploading remaining video…",
            "录制已结束 · 正在上传其余录像…",
        )

        val DELAY_UNAVAILABLE: String
            get() = t("Delay unavailable", "延迟不可用")

        /** Whole seconds; from 10 s on rounded to the nearest 5 s. */
        fun behindText(delayUs: Long): String {
            // Sub-second delays, including the slightly negative ones that delayUs lets through,
            // get the "less than 1 s" text.
            if (delayUs < 1_000_000L) {
                return t("Less than 1 s behind.", "落后不到 1 秒。")
            }
            // Rounds to the nearest whole second, then from 10 s on snaps to the nearest multiple
            // of 5. For example, 12_700_000 µs rounds to 13 and (13 + 2) / 5 * 5 gives 15;
            // 12_400_000 µs rounds to 12 and gives 10; 3_600_000 µs stays at 4.
            val rounded = (delayUs + 500_000) / 1_000_000
            val shown = if (rounded < 10) rounded else ((rounded + 2) / 5) * 5
            return t("About {a} s behind", "落后约 {a} 秒", "a" to shown)
        }

        /**
         * The camera's now mapped onto the rider's clock, or null when the boots differ or a
         * camera bound is missing or negative.
         */
        internal fun mappedCameraNow(timing: RiderControl.Timing?, rider: TimeAnchor?): CameraNow? {
            // Both a timing record and a rider anchor are needed; without either there is no
            // common reference.
            if (timing == null || rider == null) {
                return null
            }
            // From another boot the two clocks bear no relation, so nothing can be mapped.
            if (rider.bootId != timing.riderBoot || timing.cameraBoot == null) {
                return null
            }
            // A timing record that lacks the camera's elapsed time or its bound is incomplete, so
            // no mapping is returned.
            val cameraMs = timing.cameraStartsAtElapsedMs ?: return null
            val cameraUnc = timing.cameraUncertaintyMs ?: return null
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
            // Checks run in order, so a missing mapping or capture time and a mapping looser than
            // MAX_MAPPING_UNCERTAINTY_US all yield null.
            if (now == null || capturedUs == null || now.uncertaintyUs > MAX_MAPPING_UNCERTAINTY_US) {
                return null
            }
            // Example: a camera now of 52_000_000 µs and a capture at 40_000_000 µs give
            // 12_000_000 µs. A capture at 52_400_000 µs gives −400_000, which is within tolerance
            // and is returned negative; behindText shows it as less than one second.
            val delay = now.elapsedUs - capturedUs
            return if (delay < -NEGATIVE_TOLERANCE_US) {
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
            // A view about another run yields nothing, so a stale rider view cannot label this
            // run's delay.
            if (view.run != run.key) {
                return null
            }
            // With no targets listed, the view's own timing is used. With targets, only the run
            // owner's entry counts, and a missing entry gives a null mapping.
            val timing = if (view.targets.isEmpty()) {
                view.timing
            } else {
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
            // Once the run is no longer active, the only possible text is the uploading notice,
            // and only while more video is still expected.
            if (!runActive) {
                return if (pendingAfterEnd) UPLOADING_REST else null
            }
            // Before a picture is on screen nothing is said, so the corner never quotes a delay
            // for video the rider cannot see.
            if (!pictureShown) {
                return null
            }
            val delay = delayUs(now, capturedUs)
            // Any missing or rejected input falls back to DELAY_UNAVAILABLE rather than an empty
            // corner.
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
     * Inserted as the {CANNOT_BE_SHOWN} argument in render's cannot-be-shown texts.
     */
    val CANNOT_BE_SHOWN: String
      get() = t("This recording cannot be shown.",
        "\u65e0\u6cd5\u663e\u793a\u8fd9\u6bb5\u5f55\u50cf\u3002")

    val CHECK_AGAIN: String
      get() = t("Check again", "\u518d\u6b21\u68c0\u67e5")

    val CLOSE_REPLAY: String
      get() = t("Close replay", "\u5173\u95ed\u56de\u653e")

    /**
     * Outcomes for which View.canCheckAgain offers a manual check; it is also refused for closed
     * and terminal views.
     */
    private val WAITING = setOf(
      Outcome.SERVER_UNREACHABLE, Outcome.WAITING_UPLOAD, Outcome.WAITING_MEDIA,
      Outcome.BUFFERING_INCOMPLETE, Outcome.BUFFERING_UNREACHABLE, Outcome.TIMING_PENDING,
    )

    val SILENT: String
      get() = t("Video only: this recording's sound is not played.",
        "\u4ec5\u753b\u9762\uff1a\u4e0d\u64ad\u653e\u8fd9\u6bb5\u5f55\u50cf\u7684\u58f0\u97f3\u3002")

    /** Display aspect of a video frame, or null when the result is not a sane shape. */
    fun aspectOf(width: Int, height: Int, pixelWidthHeightRatio: Float): Float? {
      // Zero or negative frame sizes give no aspect.
      if (width <= 0 || height <= 0) return null
      // A missing, infinite, zero or negative pixel ratio is treated as square pixels.
      val ratio =
        if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) pixelWidthHeightRatio else 1f
      // Example: 1920 × 1080 with square pixels gives about 1.78. Results outside 0.2 to 5 are
      // refused as not a sane shape.
      return (width * ratio / height).takeIf { it.isFinite() && it in 0.2f..5f }
    }

    /** Fits a frame of [aspect] (16:9 when unknown) into the available width and height. */
    fun box(availableWidth: Float, aspect: Float?, maxHeight: Float): Pair<Float, Float> {
      // Uses the same 0.2 to 5 range as aspectOf, so an aspect that fails it falls back to 16:9.
      val shape = aspect?.takeIf { it.isFinite() && it in 0.2f..5f } ?: (16f / 9f)
      // Fits by width first and caps by height only on overflow. For example, width 400 at 16:9
      // gives height 225; with maxHeight 200 the box becomes about 355.6 × 200.
      val height = availableWidth / shape
      return if (height <= maxHeight) {
        availableWidth to height
      } else {
        maxHeight * shape to maxHeight
      }
    }

    /** The same fit in dp, as a layout measures it. */
    fun box(availableWidth: Dp, aspect: Float?, maxHeight: Dp): Pair<Float, Float> = box(availableWidth.value, aspect, maxHeight.value)

    /**
     * Server-unreachable text, with the failure reason added in parentheses when there is one.
     */
    private fun unreachable(failure: String?): String =
      t("Cannot reach the video server", "\u65e0\u6cd5\u8fde\u63a5\u89c6\u9891\u670d\u52a1\u5668") +
        (failure?.let { t(" ({a})", "\uff08{a}\uff09", "a" to it) } ?: "") +
        t(". Still trying.", "\uff0c\u4ecd\u5728\u5c1d\u8bd5\u3002")

    /**
     * Parts already ahead mean plain buffering. Otherwise server trouble outranks an expected
     * upload, so BUFFERING_UNREACHABLE wins over BUFFERING_INCOMPLETE when both hold; with neither
     * it falls back to BUFFERING.
     */
    internal fun waitingFor(partsAhead: Int, serverTrouble: Boolean, pending: Boolean): Outcome =
      when {
        partsAhead > 0 -> Outcome.BUFFERING
        serverTrouble -> Outcome.BUFFERING_UNREACHABLE
        pending -> Outcome.BUFFERING_INCOMPLETE
        else -> Outcome.BUFFERING
      }

    /** Key, message and outcome for a cursor that stopped early; [shown] tells whether any of it played. */
    private fun ended(cursor: IndexedPlaybackCursor, shown: Boolean): Triple<String, String, Outcome> {
      // A cursor without a truncation record is reported with reason "unknown", which falls
      // through to REST_NOT_SHOWN.
      val reason = cursor.truncation?.reason ?: "unknown"
      // The timing case is split on whether any video played: a shown start blames only the rest,
      // while nothing shown blames the whole recording.
      if (reason == "timing_untrusted") {
        return if (shown) {
          Triple("REST_TIMING_UNTRUSTED", REST_TIMING_UNTRUSTED, Outcome.REST_TIMING_UNTRUSTED)
        } else {
          Triple("TIMING_UNTRUSTED", TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
        }
      }
      // Not-saved reasons get TRUNCATED with camera-side wording. In both branches the raw reason
      // is appended in parentheses.
      return if (reason in NOT_SAVED) {
        Triple("TRUNCATED",
          (if (shown) {
            t("End of what was saved: the camera did not save the rest of this recording",
              "\u5df2\u4fdd\u5b58\u90e8\u5206\u5230\u6b64\u7ed3\u675f\uff1a\u76f8\u673a\u6ca1\u6709\u4fdd\u5b58\u8fd9\u6bb5\u5f55\u50cf\u7684\u5176\u4f59\u90e8\u5206")
          } else {
            t("The camera did not save the start of this recording, and nothing after a missing part is shown",
              "\u76f8\u673a\u6ca1\u6709\u4fdd\u5b58\u8fd9\u6bb5\u5f55\u50cf\u7684\u5f00\u5934\uff0c\u7f3a\u5931\u90e8\u5206\u4e4b\u540e\u7684\u5185\u5bb9\u4e0d\u4f1a\u663e\u793a")
          }) + t(" ({reason})", "\uff08{reason}\uff09", "reason" to reason),
          Outcome.TRUNCATED)
      } else {
        Triple("REST_NOT_SHOWN",
          (if (shown) {
            t("End of what can be shown of this recording",
              "\u8fd9\u6bb5\u5f55\u50cf\u53ef\u663e\u793a\u7684\u90e8\u5206\u5230\u6b64\u7ed3\u675f")
          } else {
            t("This recording's video cannot be shown from its start",
              "\u8fd9\u6bb5\u5f55\u50cf\u7684\u89c6\u9891\u4ece\u5f00\u5934\u5c31\u65e0\u6cd5\u663e\u793a")
          }) + t(" ({reason})", "\uff08{reason}\uff09", "reason" to reason),
          Outcome.REST_NOT_SHOWN)
      }
    }

    /** Whole seconds played so far, or null before anything has been rendered. */
    fun positionSeconds(progress: IndexedPlaybackOwner.Progress, firstPtsUs: Long?): Long? {
      // With nothing rendered and nothing played before, there is no position at all, so the view
      // shows none rather than 0.
      if (progress.firstRenderedAtMs == null && progress.playedBeforeUs == 0L) {
        return null
      }
      var here = 0L
      // The offset inside the current stretch is the scheduled frame's PTS minus the first PTS,
      // floored at 0; if either is unknown it counts as 0.
      if (progress.scheduledFramePtsUs != null && firstPtsUs != null) {
        here = (progress.scheduledFramePtsUs - firstPtsUs).coerceAtLeast(0L)
      }
      // Example: 30_000_000 µs played before, plus 5_500_000 − 1_000_000 = 4_500_000 in the
      // current stretch, gives 34_500_000 µs, truncated to 34 s.
      return (progress.playedBeforeUs + here) / 1_000_000
    }

    private fun clock(progress: IndexedPlaybackOwner.Progress, firstPtsUs: Long?): String {
      // Minutes and zero-padded seconds, e.g. 34 gives "0:34" and 75 gives "1:15". No position yet
      // shows "0:00".
      val seconds = positionSeconds(progress, firstPtsUs) ?: 0L
      return "${seconds / 60}:" + (seconds % 60).toString().padStart(2, '0')
    }

    /** Wraps [own] so that its first page is also checked through [shared] and [authorize]. */
    internal fun sharingFirstPage(
      own: ReplayManifestSource,
      background: CoroutineScope,
      authorize: suspend (ReplayRun, ReplayManifestPage) -> ReplayManifestResult,
      report: (String) -> Unit = {},
      refusedLater: (ReplayRun) -> Unit = {},
      shared: suspend (ReplayRun, Long) -> ReplayManifestPage
    ): ReplayManifestSource = object : ReplayManifestSource {
      override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult {
        // Later pages pass straight through; only the first page is cross-checked.
        if (after != null) return own.page(run, after)
        // The own source's first page is returned without waiting for the check, so the shared
        // check never delays the start of playback.
        val first = own.page(run, null)
        if (first is ReplayManifestResult.Page) {
          // The timing suffix of the first page goes to report.
          report(timing(first.page))
          // The shared page is fetched from position 0 and authorized in the background scope, so
          // it outlives this call; any result other than a Page reports the run through
          // refusedLater.
          background.launch {
            if (authorize(run, shared(run, 0L)) !is ReplayManifestResult.Page) {
              refusedLater(run)
            }
          }
        }
        return first
      }
    }

    fun from(graph: AppGraph): RiderReplay? {
      // Without an existing mount there is no credential source, so no replay is built.
      val mount = graph.existingMount() ?: return null
      // The credential is read each time the backend asks for it; when none is available, the
      // request fails with an IllegalStateException saying so.
      val backend = HttpReplayManifest(graph.config.originalsEndpoint, {
        mount.record.credential ?: error("originals credential unavailable")
      }, graph.config.mediaHost, allowLoopback = BuildConfig.DEBUG)
      val authority = graph.albumAuthority()
      // With an album authority the backend is wrapped through observing; otherwise the bare
      // backend serves the manifests.
      val observed: ReplayManifestSource = authority?.observing(backend) ?: backend
      val peers = mount.db.trustedPeerDao()
      return ReplayLab.opened(RiderReplay(graph.app, graph.appScope,
        Ports(ReplayLab.manifest(observed), graph.config.mediaHost, { camera ->
          if (camera == mount.deviceId) {
            // The phone's own device id as the camera is reported as "self" rather than looked up
            // among trusted peers.
            flowOf("self")
          } else {
            authority?.let {
              // Combining with inhibitions re-checks the camera on every change, so a denied
              // camera yields no exchange even when a transport exists.
              peers.transportExchange(camera).combine(it.inhibitions) { transports, _ ->
                if (it.deniesCamera(camera, null)) "" else transports.firstOrNull().orEmpty()
              }
            } ?: peers.transportExchange(camera).map { it.firstOrNull().orEmpty() }
          }
        },
          cameraNow = { run ->
            graph.rider.value?.let { rider ->
              cameraNowFor(rider.view.value, run, runCatching { rider.riderNow() }.getOrNull())
            }
          },
          albumDenial = authority?.let { a -> { run, _ -> a.inhibitions.map { a.liveDenial(run) } } },
          connection = graph::mediaConnection,
          // A finished run plays from the server, this phone's own files or the nearby camera, as AppGraph's feeds choose.
          feeds = graph.playbackFeeds(ReplayLab.manifest(observed)),
          // A camera's preview is read from the server's preview manifest, and live from the camera over the nearby
          // link (held while the feed is open) when there is one, whichever answers as ChoosingReplayFeed prefers.
          targetFeeds = { target, scope, cloudOnly, freshLive, denied, wake ->
            val nearby = graph.existingNearby()?.source
            if (target !is PlaybackTarget.Preview) null
            else {
              // A preview feed over the backend's preview manifest: it asks for manifest refresh
              // every 250 ms, returns no bytes itself, and closes with nothing to release.
              val cloud = object : ReplayFeed {
                override val source = ReplayFeed.Source.CLOUD
                override val manifestRefreshMs = 250L
                override suspend fun page(after: String?): ReplayManifestResult = backend.previewPage(target, after)
                override suspend fun bytes(asset: ReplayAsset): ByteArray? = null
                override fun close() = Unit
              }
              // Only the cloud feed is used when cloud-only is asked or no nearby link exists;
              // otherwise the choosing feed gets both legs and the denial and wake callbacks.
              if (cloudOnly || nearby == null) cloud
              else ChoosingReplayFeed(cloud, NearbyReplayFeed(freshLive, nearby, target, denied, nearby.beginPreview(target)), scope, denied, wake)
            }
          })))
    }
    }

    // Set once by close. After that, start refuses to run, and stage and diagnostic callbacks log
    // nothing.
    @Volatile private var closed = false
    // Incremented for each opened session and copied into Seek windows, so a seek built from an
    // older session's window is ignored.
    private var generations = 0L
    // The last non-null surface the screen attached, tainted or not. blank works on this one,
    // because it is what the rider sees.
    private var live: Surface? = null
    // Count of blank requests. The View carries it so the screen can replace its picture, and
    // pictureRemoved matches the number it reports against it.
    private var pictures = 0L
    // Number of start calls, published as View.generation, including in the closed views from
    // closeReplay and close.
    private var presses = 0L

    // Counts in-place rebuilds after an acknowledged fence.
    @Volatile internal var rebuilds = 0L
        private set

    // The current session. Every callback compares its own session with this one by identity and
    // drops work for any other.
    @Volatile internal var session: Session? = null
    // The surface actually handed to players: the live surface unless it is tainted, otherwise
    // null.
    private var surface: Surface? = null

    // A supervisor child of the parent's job, so it is cancelled with the parent or by close,
    // while one failing coroutine does not cancel its siblings. Main.immediate keeps all launched
    // work on the main thread.
    private val root: CoroutineScope =
        CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.Main.immediate)

    // Starts as the closed default View; render replaces it for the current session.
    internal val state = MutableStateFlow(View())

    /** What reaches the floor. */
    val view: StateFlow<View> = state

    // Surfaces that were on screen when a fence began. attachSurface never hands them to a player
    // again.
    private val tainted = HashSet<Surface>()
    // Tainted surfaces the screen has destroyed; pictureRemoved accepts only a surface found in
    // both sets.
    private val destroyed = HashSet<Surface>()
    // Gate read by follow and the repaint loop, which both suspend while it is false.
    private val showing = MutableStateFlow(true)

    /** Whether the replay is on screen; polling and repaints wait while it is not. */
    var shown: Boolean
        get() = showing.value
        set(value) {
            showing.value = value
        }

    // Shortcuts into the current session; all are null after release has cleared it.
    internal val owner: IndexedPlaybackOwner? get() = session?.owner
    internal val reader: VerifiedOriginalByteReader? get() = session?.reader
    internal val selection: IndexedPlaybackSelection? get() = session?.selected
    internal val cursor: IndexedPlaybackCursor? get() = session?.cursor

    private fun main() {
        // Throws an IllegalStateException off the main looper, so callers find out at once instead
        // of racing session state.
        check(Looper.myLooper() == Looper.getMainLooper()) { "replay requires Main" }
    }

    fun seek(window: Seek, timeUs: Long) {
        main()
        val current = session ?: return
        // A window from an older generation, or a stopped, fencing or cut session, turns the seek
        // into a no-op.
        if (current.generation != window.generation || current.stopped != null ||
            current.fencing.get() || current.selected == null
        ) {
            return
        }
        // With no owner there is nothing to seek, and the call does nothing.
        current.owner?.seek(window.segment, timeUs)
    }

    /** Seeks to just behind the newest end of the current region. */
    fun latest() {
        main()
        val window = state.value.seek ?: return
        // Example: a window ending at 60_000_000 µs seeks to 59_500_000 µs.
        seek(window, window.endUs - 500_000L)
    }

    // Reads the current owner and cursor on every call, so one pane keeps working across rebuilds.
    fun delayPane(): DelayPane = object : DelayPane {
        // The owner and rate last applied, so an unchanged rate is not re-sent.
        private var applied: Pair<IndexedPlaybackOwner, Double>? = null

        // Latest progress snapshot of the current owner, or null with no session.
        private fun progress(): IndexedPlaybackOwner.Progress? = owner?.progress?.value

        // A segment is reported only while progress has a seek start, that is, while a seek window
        // exists.
        override fun segment(): Int? =
            progress()?.takeIf { it.seekStartUs != null }?.segment

        override fun startS(): Double? = progress()?.seekStartUs?.let { it / 1e6 }

        override fun newestS(): Double? = progress()?.seekEndUs?.let { it / 1e6 }

        override fun playheadS(): Double? = owner?.playheadUs()?.let { it / 1e6 }

        // Still growing while the run is active and the cursor holds no further segment. With no
        // cursor it reports true.
        override fun growing(): Boolean =
            cursor?.let { it.runActive && !it.hasNextSegment } ?: true

        override fun stalls(): Int = owner?.stallCount ?: 0

        override fun atEnd(): Boolean {
            val stage = progress()?.stage
            // At the end when the whole window has ended, or when a segment has ended and the run
            // itself has ended.
            return stage == IndexedPlaybackOwner.Stage.WINDOW_END ||
                (stage == IndexedPlaybackOwner.Stage.SEGMENT_END && cursor?.runEnded == true)
        }

        override fun seekTo(s: Double) {
            val window = state.value.seek ?: return
            // Converts seconds to microseconds against the published window; with no window there
            // is no seek.
            this@RiderReplay.seek(window, (1e6 * s).toLong())
        }

        override fun setRate(rate: Double) {
            val target = owner ?: return
            // The owner is compared by identity, so a rebuilt owner receives the rate again even
            // when the value is unchanged.
            if (applied?.first === target && applied?.second == rate) return
            applied = target to rate
            target.setDelayRate(rate.toFloat())
        }

        override fun release() {
            // Forgetting the applied pair lets the next setRate reach the owner, even at the same
            // rate.
            applied = null
            owner?.clearDelayRate()
        }
    }

    internal fun start(selection: IndexedPlaybackSelection) {
        main()
        check(!closed)
        // Only starts count as presses; rebuilds do not change View.generation.
        presses += 1
        // The first open asks for a fresh live start; rebuilds and cloud reopens pass false.
        open(selection, null, freshLive = true)
    }

    private fun fence(current: Session, cause: String = "bounds") {
        // compareAndSet lets a session fence only once; a second cause arriving later is ignored.
        if (!current.fencing.compareAndSet(false, true)) return
        current.cause = cause
        // All fence timings in fenceLine are measured from this moment.
        current.detectedMs = elapsedMs()
        // Without an owner there is nothing to tear down, and no blank is scheduled.
        val owner = current.owner ?: return
        // The teardown report is handled on root rather than the session scope; tornDown then
        // drops it if the session was replaced.
        owner.fence { teardown ->
            root.launch { tornDown(current, teardown) }
        }
        // Blanking runs alongside the teardown. The session moves on only when both have reported,
        // whichever comes second.
        root.launch { blank(current) }
    }

    private fun cut(current: Session, cause: String) {
        // terminal sends both fence reports to ended instead of fenced, so a cut session is never
        // rebuilt.
        current.terminal = true
        // A null selection makes the reader's revoked check true, so no more bytes are read for
        // this session.
        current.selected = null
        current.cursor.fence()
        current.feed.close()
        fence(current, cause)
    }

    internal fun tornDown(current: Session, teardown: IndexedPlaybackOwner.Teardown) {
        // A teardown from a session that is no longer current is dropped.
        if (session !== current) return
        current.teardown = teardown
        if (current.terminal) ended(current) else fenced(current)
    }

    private fun ended(current: Session) {
        // For a terminal session, an unacknowledged teardown is logged and the owner closed with a
        // release log. An acknowledged one is logged as ok once the blank is also done; until then
        // nothing happens.
        if (session !== current) return
        val teardown = current.teardown ?: return
        if (!teardown.acknowledged) {
            fenceLine(current, teardown.status)
            retire(current)
        } else if (current.blankedMs != null) {
            fenceLine(current, "ok")
        }
    }

    private fun retire(current: Session) {
        // The owner is closed with the release logger, so the log records when the output finally
        // let go.
        current.owner?.close(released(current))
    }

    // Logs, once the owner lets go, the time since detection and how many frames and audio buffers
    // still came out after the acknowledgment.
    private fun released(old: Session): (String, ReplayOutputFence.After) -> Unit = { status, after ->
        log(
            "fence-release generation=${old.generation}" +
                " releasedMs=${elapsedMs() - old.detectedMs}" +
                " framesAfterAck=${after.frames}" +
                " lastFrameAfterAckMs=${after.lastFrameMs}" +
                " audioBuffersAfterAck=${after.audioBuffers}" +
                " status=$status"
        )
    }

    private fun blank(current: Session) {
        // Blanks only for the current session.
        if (session !== current) return
        val shown = live
        current.blankAskedMs = elapsedMs()
        // With nothing on screen there is nothing to blank, so the blank counts as done at once
        // and the next fence step is tried.
        if (shown == null) {
            current.blankedMs = elapsedMs()
            if (current.terminal) ended(current) else fenced(current)
            return
        }
        // The surface on screen is marked and a new picture is asked for on it.
        tainted.add(shown)
        current.awaitingBlank = shown
        // The picture number from before the increment is what pictureRemoved must report for this
        // blank to count.
        current.awaitingPicture = pictures
        // The player loses the tainted surface as its target, so no new frame reaches it.
        if (surface === shown) surface = null
        pictures += 1
        // render publishes the raised picture count, which tells the screen to replace its
        // picture.
        render(current)
        // Launched in the session scope, so release cancels the timeout. If the blank has not been
        // confirmed within 5 s, the fence fails.
        current.scope.launch {
            delay(BLANK_TIMEOUT_MS)
            if (current.blankedMs == null) failed(current, "blank_timeout")
        }
    }

    private fun fenced(current: Session) {
        // Continues a non-terminal fence. An unacknowledged teardown fails the session; an
        // acknowledged one rebuilds once the blank is also done, so whichever report arrives
        // second triggers the rebuild.
        if (session !== current || closed || current.stopped != null) return
        val teardown = current.teardown ?: return
        if (!teardown.acknowledged) {
            failed(current, teardown.status)
            return
        }
        if (current.blankedMs == null) return
        rebuild(current)
    }

    internal fun failed(current: Session, status: String) {
        // Only the current, not yet stopped session can fail, so the failure message is shown at
        // most once.
        if (session !== current || current.stopped != null) return
        fenceLine(current, status)
        // The stop message depends on the fence's cause. Because the stage is FENCE_FAILED, stop
        // keeps that cause when it cuts.
        stop(current, "FENCE_FAILED", fenceFailure(current.cause), Outcome.PLAYER_ERROR)
        retire(current)
    }

    /** Logs how a fence went, once per session; times are relative to detection. */
    internal fun fenceLine(current: Session, status: String) {
        // Only the first status per session is logged; a later "ok" or "closed" for the same fence
        // is dropped.
        if (current.fenceLogged) return
        current.fenceLogged = true
        val detected = current.detectedMs
        val after = current.owner?.outputAfterFence()
        // Each time is relative to detection, with −1 for a step that did not happen. For example,
        // detection at 1_000 and teardown start at 1_040 log ownerStartMs=40.
        val ownerStartMs = current.teardown?.let { it.startedMs - detected } ?: -1L
        val teardownAckMs = current.teardown?.takeIf { it.acknowledged }?.let { it.atMs - detected } ?: -1L
        val blankAskedMs = current.blankAskedMs?.let { it - detected } ?: -1L
        val blankAckMs = current.blankedMs?.let { it - detected } ?: -1L
        // Only a successful, non-terminal fence reports how long it took before the rebuild began.
        val mainRebuildMs = if (status == "ok" && !current.terminal) elapsedMs() - detected else -1L
        log(
            "fence generation=${current.generation}" +
                " cause=${current.cause}" +
                " detectedMs=$detected" +
                " ownerStartMs=$ownerStartMs" +
                " teardownAckMs=$teardownAckMs" +
                " blankAskedMs=$blankAskedMs" +
                " blankAckMs=$blankAckMs" +
                " framesAfterAck=${after?.frames ?: 0}" +
                " lastFrameAfterAckMs=${after?.lastFrameMs ?: -1L}" +
                " audioBuffersAfterAck=${after?.audioBuffers ?: 0}" +
                " mainRebuildMs=$mainRebuildMs" +
                " status=$status"
        )
    }


    /**
     * Reopens the live session in place. Callbacks from a session that is no longer current are
     * ignored.
     */
    private fun rebuild(current: Session) {
        // A replaced, closed or stopped session is not rebuilt.
        if (session !== current || closed || current.stopped != null) {
            return
        }
        // Throws if reached before both acknowledgments. fenced, the only caller, checks both
        // first.
        check(current.teardown?.acknowledged == true && current.blankedMs != null) {
            "a rebuild behind both acknowledgments only"
        }
        // A joining cursor restarts without a resume point.
        val resume = current.cursor.resume()
            .takeUnless { current.cursor.joining }
        fenceLine(current, "ok")
        log(
            "${current.cause} changed: rebuilding at segment=${resume?.ordinal ?: "-"}" +
                " positionMs=${resume?.positionUs?.div(1_000) ?: "-"}",
        )
        rebuilds += 1
        // The new session keeps the selection, aspect and cloud-only choice, and freshLive stays
        // false.
        open(current.selection, resume, current.aspect, current.cloudOnly)
    }

    private fun open(
        selection: IndexedPlaybackSelection,
        resume: ReplayResume?,
        aspect: Float? = null,
        cloudOnly: Boolean = false,
        freshLive: Boolean = false,
    ) {
        TelemetryBeacon.start("first_frame")
        // The previous session is released first, so its scope, feed and owner are gone before the
        // new one is published.
        release()
        // A child of root: release cancels just this session's coroutines, while close cancels
        // them all through root.
        val childScope = CoroutineScope(
            SupervisorJob(root.coroutineContext[Job]) + Dispatchers.Main.immediate,
        )
        // Each session gets the next generation number.
        val next = Session(
            selection = selection,
            scope = childScope,
            resume = resume,
            generation = ++generations,
        )
        next.aspect = aspect
        // Published before the feed and owner are built, so callbacks created below already see
        // their session as current.
        session = next
        next.cloudOnly = cloudOnly
        // Only run targets have a run id. Other targets depend entirely on the target feed
        // factory.
        val run = selection.target as? PlaybackTarget.Run
        val runId = run?.run
        // Prefer the target feed, then the run feed, then the cloud manifest of the run.
        val feed = ports.targetFeeds?.open(
            selection.target,
            childScope,
            cloudOnly,
            freshLive && resume == null && !cloudOnly,
            { denied -> feedDenied(next, denied) },
            { next.manual.trySend(Unit) },
        ) ?: runId?.let { current ->
            ports.feeds?.open(
                current,
                childScope,
                cloudOnly,
                freshLive && resume == null && !cloudOnly,
                { denied -> feedDenied(next, denied) },
                { next.manual.trySend(Unit) },
            ) ?: CloudReplayFeed(current, ports.manifest)
        }
            ?: error("preview feed unavailable")
        // Assigned before any coroutine of the session reads it.
        next.feed = feed
        // Stage lines are logged only while this session is current and the replay is not closed.
        val markStage: (String) -> Unit = stage@{ line ->
            if (session !== next || closed) return@stage
            log(line)
        }
        // The trace records each asset's listing and verification times and feeds markStage.
        val sessionTrace = ReplayPartTrace(elapsedMs, markStage)
        next.trace = sessionTrace
        // Assets whose bytes were offered from the kept store; a later fallback for them is expected.
        val keptOffered = ConcurrentHashMap.newKeySet<String>()
        // The reader stops once the session is revoked or cut, and asks refetch for fresh URLs
        // through this session.
        val reader = VerifiedOriginalByteReader(
            owner = selection.target.owner,
            mediaHost = ports.mediaHost,
            revoked = { next.revoked || next.selected == null },
            refresh = { replay -> refetch(next, replay) },
            elapsedMs = elapsedMs,
            connection = ports.connection,
            verifiedAt = { asset ->
                sessionTrace.verified(asset.assetId)
                if (ports.feeds != null || ports.targetFeeds != null) {
                    markStage("asset_stage asset=${asset.assetId} stage=verified elapsedMs=${elapsedMs()}")
                }
            },
            nearby = RiderReplayAssetReader(runId, next, this, keptOffered)::invoke,
            served = { asset, source ->
                if (source == "fallback" && !keptOffered.remove(asset.assetId)) {
                    // A fallback read for an asset that was not offered from the kept store tells
                    // the feed its bytes were unavailable. For an offered asset, the removal
                    // consumes the mark and nothing is reported.
                    next.feed.bytesUnavailable()
                }
                if (source == "nearby") {
                    // A nearby read clears the mark, so a later fallback for that asset is
                    // reported.
                    keptOffered.remove(asset.assetId)
                }
                if (ports.feeds != null || ports.targetFeeds != null) {
                    val feedSource = next.feed.source.name.lowercase(Locale.ROOT)
                    markStage("feed=$feedSource source=$source asset=${asset.assetId}")
                }
            },
            stage = { asset, stage ->
                if (ports.feeds != null || ports.targetFeeds != null) {
                    markStage("asset_stage asset=${asset.assetId} stage=$stage elapsedMs=${elapsedMs()}")
                }
            },
            rangeBytes = ports.rangeBytes ?: VerifiedOriginalByteReader.RANGE_BYTES,
        )
        // consumed wakes follow's paging wait. Native diagnostics are logged only while this
        // session is current.
        val owner = IndexedPlaybackOwner(
            context = context,
            scope = childScope,
            selected = IndexedPlaybackSelectedRun { next.selection },
            bytes = reader,
            consumed = { next.consumed.trySend(Unit) },
            diagnostics = { reason ->
                if (session === next && !closed) {
                    log("native $reason")
                }
            },
            elapsedMs = elapsedMs,
            renderers = renderers,
            fenceTimeoutMs = fenceTimeoutMs,
            trace = sessionTrace,
            measure = markStage,
            manifestRefreshMs = { next.feed.manifestRefreshMs },
            settledBufferAheadMs = ports.settledBufferAheadMs,
        )
        next.owner = owner
        next.reader = reader
        // The cursor is selected before a surface is attached, and the first render follows, so
        // the view switches to the new session at once.
        owner.select(selection, next.cursor)
        // The current surface is reused; a tainted one was already cleared from surface.
        surface?.let(owner::attachSurface)
        render(next)
        next.scope.launch {
            // Pairing changes for the target's owner are only logged here; refusals arrive through
            // the feed and follow.
            ports.pairing(selection.target.owner).collect { pairing ->
                if (session !== next || closed || next.selection !== selection) return@collect
                log("pairing $pairing")
            }
        }
        // Album denial is watched only for run targets.
        if (runId != null) {
            ports.albumDenial?.let { albumDenial ->
                next.scope.launch { RiderReplayOpenDenialWatch(albumDenial, runId, next, this@RiderReplay).collect() }
            }
        }
        next.scope.launch { RiderReplayOpenAspectWatch(owner, next, this@RiderReplay).collect() }
        next.scope.launch { RiderReplayOpenProgressWatch(owner, Ref.BooleanRef(), log, this@RiderReplay, elapsedMs(), next).collect() }
        // Polling for this session starts here and ends with the session's stop, fence or scope.
        next.scope.launch { follow(next) }
        // Repaints once a second, but only while the replay is shown.
        next.scope.launch {
            // Runs until the session scope is cancelled.
            while (true) {
                delay(BEHIND_TICK_MS)
                // Suspends while the replay is hidden.
                showing.first { it }
                // Only a running session with an active run repaints, which keeps the live delay
                // current between polls.
                if (next.stopped == null && next.cursor.runActive) {
                    render(next)
                    delayLine(next)
                }
            }
        }
    }

    private fun refused(current: Session, unpaired: Boolean) {
        // Unpaired marks the session revoked at once, so the reader stops before the stop message
        // is shown.
        if (unpaired) current.revoked = true
        // The cut happens first; the stop message follows in a coroutine of the session's scope.
        cut(current, "authority")
        current.scope.launch {
            // The stop is skipped if another session replaced this one in the meantime.
            if (session !== current) return@launch
            if (unpaired) {
                revoke(current)
            } else {
                stop(
                    current,
                    "REFUSED",
                    t(
                        "Replay stopped: the server does not give this phone that recording.",
                        "\u56de\u653e\u5df2\u505c\u6b62\uff1a\u670d\u52a1\u5668\u4e0d\u5411\u672c\u673a\u63d0\u4f9b\u90a3\u6bb5\u5f55\u50cf\u3002",
                    ),
                    Outcome.AUTHORITY_CHANGED,
                )
            }
        }
    }

    fun attachSurface(next: Surface?) {
        main()
        // A null only detaches from the player; live keeps the last real surface for blanking.
        if (next != null) live = next
        // A tainted surface is remembered as live but never handed to a player.
        surface = if (next != null && next !in tainted) next else null
        if (closed) return
        // Stopped and terminal sessions do not take surfaces.
        val current = session?.takeIf { it.stopped == null && !it.terminal } ?: return
        val owner = current.owner ?: return
        val target = surface
        if (target != null) {
            owner.attachSurface(target)
        } else if (!owner.releaseSurface()) {
            log("surface: the player did not let go of it in time")
        }
    }

    fun surfaceDestroyed(gone: Surface) {
        main()
        // Clears this surface from both references so it is not reused.
        if (live === gone) live = null
        if (surface === gone) surface = null
        if (!closed) {
            val owner = session?.owner
            if (owner != null && !owner.releaseSurface()) {
                log("surface: the player did not let go of it in time")
            }
        }
        // Only tainted surfaces are recorded as destroyed, for pictureRemoved.
        if (gone in tainted) destroyed.add(gone)
    }

    fun pictureRemoved(picture: Long, surface: Surface) {
        main()
        // A blank counts only for a surface that was tainted and then destroyed. If the destroyed
        // mark is missing, the taint is left in place.
        if (!destroyed.remove(surface)) return
        if (!tainted.remove(surface)) return
        val current = session ?: return
        // The surface and picture number must be the ones the current session waits for; anything
        // else is an unrelated picture change.
        if (current.awaitingBlank !== surface || current.awaitingPicture != picture) return
        current.awaitingBlank = null
        // Completes the blank side of the fence and lets ended or fenced continue.
        current.blankedMs = elapsedMs()
        if (current.terminal) ended(current) else fenced(current)
    }

    /** Wakes the current session's manual check, if it is waiting for one. */
    fun checkAgain() {
        main()
        // manual is conflated, so several presses before follow reads it count as one.
        session?.manual?.trySend(Unit)
    }

    /** Hide one capture locally. */
    fun closeReplay() {
        main()
        // closed is not set here, so start can open another session later.
        session ?: return
        release()
        state.value = View(generation = presses, picture = pictures)
    }

    override fun close() {
        main()
        // A second close does nothing.
        if (closed) return
        release()
        closed = true
        // Cancelling root ends every remaining coroutine launched on it or on a session scope.
        root.cancel()
        state.value = View(generation = presses, picture = pictures)
    }

    private fun release() {
        val old = session ?: return
        // Cleared first, so any late callback of the old session fails its identity check.
        session = null
        old.selected = null
        // The cursor is fenced before the owner closes.
        old.cursor.fence()
        // A fence still in progress is logged as "closed".
        if (old.fencing.get()) fenceLine(old, "closed")
        old.owner?.let { player ->
            surface?.let { player.releaseSurface() }
            player.close(if (old.fencing.get()) released(old) else null)
        }
        old.owner = null
        old.reader = null
        old.feed.close()
        old.scope.cancel()
        // Logs the CLOSED stage for the old session, at most once.
        line(old, "CLOSED", null)
    }

    /** Pairing was removed: the session stops for good. */
    internal fun revoke(current: Session) {
        // Marks the session revoked before stopping, so the reader refuses further reads.
        current.revoked = true
        stop(
            current,
            "REVOKED",
            t(
                "Replay stopped: this camera is no longer paired with this phone.",
                "\u56de\u653e\u5df2\u505c\u6b62\uff1a\u90a3\u53f0\u76f8\u673a\u5df2\u4e0d\u518d\u4e0e\u672c\u673a\u914d\u5bf9\u3002",
            ),
            Outcome.PAIRING_ENDED,
        )
    }

    private fun feedDenied(current: Session, result: ReplayManifestResult) {
        // Denials for a replaced or stopped session are ignored.
        if (session !== current || current.stopped != null) return
        when (result) {
            is ReplayManifestResult.Refused -> refused(current, result.code == "not_paired")
            is ReplayManifestResult.Page -> {
                // A Page here withdraws timing, so the session is cut with cause "timing" and
                // stopped as untrusted. Other results are ignored.
                cut(current, "timing")
                current.scope.launch {
                    stop(current, "TIMING_UNTRUSTED", RiderReplay.TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
                }
            }
            else -> Unit
        }
    }

    internal fun cloudForLab(): Boolean {
        main()
        // Reopens the current selection without a resume point, cloud only. Returns false when
        // there is no session.
        val current = session ?: return false
        open(current.selection, null, current.aspect, true)
        return true
    }

    private fun cloudHandoff(current: Session) {
        // Stopped and terminal sessions ignore a handoff.
        if (session !== current || current.stopped != null || current.terminal) return
        // cloudOnly is carried by rebuild into the new session, whose feed then opens cloud only.
        current.cloudOnly = true
        // The "route" fence rebuilds once both acknowledgments arrive.
        fence(current, "route")
    }

    internal fun stop(current: Session, stage: String, text: String, outcome: Outcome) {
        // One terminal reason is enough; the first one stays.
        if (current.stopped != null) return
        // The stage, text and outcome kept here override every derived stage in render.
        current.stopped = Triple(stage, text, outcome)
        // A failed fence keeps its own cause; every other stop cuts as an authority change.
        cut(current, if (stage == "FENCE_FAILED") current.cause else "authority")
        // The stop reason reaches the screen at once.
        render(current)
    }

    /** Complete and retained segment identity at one point in the cursor stream. */
    data class ReplayCoverage(val firstSegment: Long?, val lastSegment: Long?)

    /** Target point after the recording timeline has ended. */
    data class ReplayFinishedTarget(
        val plateId: Int,
        val videoTimeUs: Long,
        val usesReviewedSpan: Boolean,
    )

    // follow sets these. render shows Unreachable as SERVER_UNREACHABLE and UnknownRun as
    // WAITING_UPLOAD.
    internal sealed interface Trouble {
        data object UnknownRun : Trouble
        data class Unreachable(val reason: String) : Trouble
        data object Unknown : Trouble
    }

    private suspend fun follow(current: Session) {
        val cursor = current.cursor
        // The idle pause; see POLL_MIN_MS and POLL_MAX_MS.
        var pause = POLL_MIN_MS
        // Counts consecutive unreachable polls and picks the pause from FAILURE_PAUSES_MS; any
        // other result resets it to 0.
        var authorityFailures = 0
        while (true) {
                // The stop check is repeated after the show gate, because a stop can arrive while
                // the loop is suspended.
                if (current.stopped != null) return
                showing.first { it }
                if (current.stopped != null) return
                // Snapshot from before the poll: the page is requested after this index, and
                // progress is judged against the admitted count.
                val priorIndex = cursor.after
                val priorSegmentCount = cursor.admittedParts
                val wasJoining = cursor.joining
                val started = elapsedMs()
                // Any exception other than a cloud handoff leaves this coroutine, which only ends
                // this session's polling because the scope is a supervisor.
                val poll = try {
                    current.feed.page(priorIndex)
                } catch (handoff: ReplayCloudHandoff) {
                    cloudHandoff(current)
                    return
                }
                when (poll) {
                    is ReplayManifestResult.Page -> {
                        val parsed = try {
                            val arrived = elapsedMs()
                            // accept throws IllegalArgumentException for a contradictory page,
                            // which is turned into manifest_contradicts trouble below.
                            val listed = cursor.accept(poll.page, priorIndex)
                            // Any accepted page clears trouble and marks the session as answered,
                            // which moves render past LOOKING.
                            current.answered = true
                            current.trouble = null
                            // A page that withdraws bounds or timing fences the session and ends
                            // this loop; the rebuilt session polls again.
                            if (cursor.stale) {
                                fence(current, cursor.staleCause ?: "bounds")
                                log(
                                    "manifest after=${priorIndex ?: "-"} withdrew=${cursor.staleCause} " +
                                        timing(poll.page),
                                )
                                return
                            }
                            if (listed) {
                                current.trace?.listed(poll.page, started, arrived)
                            }
                            // Log the moment a joining session has joined.
                            if (wasJoining && !cursor.joining) {
                                log(
                                    "join segment=${cursor.playingOrdinal} positionMs=" +
                                        "${cursor.joinedAtUs?.div(1_000) ?: "-"} " +
                                        "edge=${cursor.joinedAtUs != null} " +
                                        "status=${poll.page.status} held=${cursor.retainedParts} " +
                                        "elapsedMs=$arrived",
                                )
                            }
                            log(
                                "manifest after=${priorIndex ?: "-"} taken=$listed " +
                                    "parts=${poll.page.segments.sumOf { it.parts.size }} " +
                                    "segments=${poll.page.segments.size} state=${poll.page.mediaState} " +
                                    "next=${poll.page.next ?: "-"} version=${poll.page.coverageVersion} " +
                                    "held=${cursor.retainedParts} reason=${poll.page.reason ?: "-"} " +
                                    timing(poll.page),
                            )
                            true
                        } catch (_: IllegalArgumentException) {
                            false
                        }
                        // A contradictory page is treated as an unreachable server, so it gets the
                        // failure pauses.
                        if (!parsed) current.trouble = Trouble.Unreachable("manifest_contradicts")
                    }
                    is ReplayManifestResult.Refused -> {
                        // Order matters: 403 with not_paired revokes the pairing, any other 401 or
                        // 403 stops as refused, and 404 with unknown_run waits for upload.
                        if (poll.status == 403 && poll.code == "not_paired") {
                            revoke(current)
                            return
                        }
                        if (poll.status == 401 || poll.status == 403) {
                            stop(
                                current,
                                "REFUSED",
                                t(
                                    "Replay stopped: the server does not give this phone that recording.",
                                    "回放已停止：服务器不向本机提供那段录像。",
                                ),
                                Outcome.AUTHORITY_CHANGED,
                            )
                            return
                        }
                        // Every other refusal is kept as unreachable with its HTTP status and
                        // retried.
                        if (poll.status == 404 && poll.code == "unknown_run") current.trouble =
                            Trouble.UnknownRun
                        else current.trouble = Trouble.Unreachable("HTTP ${poll.status}")
                    }
                    is ReplayManifestResult.Unreachable -> current.trouble =
                        Trouble.Unreachable(poll.reason)
                    ReplayManifestResult.Invalid ->
                        current.trouble = Trouble.Unreachable("manifest_invalid")
                }
                // A stop, or a replacement issued while the poll ran, ends the loop before any
                // more state is touched.
                if (this.session !== current || current.stopped != null) return
                // Trouble is logged only when it changes, so a long outage writes one line.
                if (current.trouble != current.troubleLogged) {
                    current.troubleLogged = current.trouble
                    current.trouble?.let { trouble -> log("manifest after=${priorIndex ?: "-"} failed=$trouble") }
                }
                // The owner is refreshed and the view redrawn after every poll, whatever its
                // result.
                current.owner?.refresh()
                render(current)
                // New admitted parts reset the idle backoff.
                val progressed = cursor.admittedParts != priorSegmentCount
                if (progressed) pause = POLL_MIN_MS
                authorityFailures = if (current.trouble is Trouble.Unreachable) authorityFailures + 1 else 0
                // The cursor wants more pages right away, so the next page is fetched without
                // waiting.
                if (current.trouble == null && cursor.wantsAppend) {
                    continue
                }
                // While paging, a consumed signal only re-checks wantsAppend; a manual check
                // breaks out at once.
                if (current.trouble == null && cursor.paging) {
                    // Wait until the cursor wants more, or a manual request arrives.
                    while (!cursor.wantsAppend) {
                        val woken = select<Boolean> {
                            current.consumed.onReceive { false }
                            current.manual.onReceive { true }
                        }
                        if (woken) break
                    }
                    continue
                }
                // Nothing left to poll: the loop sleeps until a manual check.
                if (current.trouble == null && !cursor.wantsPoll) {
                    pause = POLL_MIN_MS
                    current.manual.receive()
                    continue
                }
                if (current.trouble is Trouble.Unreachable) {
                    // authorityFailures is at least 1 here, so the index runs 0 to 2: the first
                    // failure waits 1 s, the second 2 s, and the third and later 5 s.
                    withTimeoutOrNull(FAILURE_PAUSES_MS[authorityFailures.coerceAtMost(FAILURE_PAUSES_MS.size) - 1]) { current.manual.receive() }
                    continue
                }
                // An active run, or one that just progressed, polls at the feed's own interval.
                if (current.trouble == null && (cursor.runActive || progressed)) {
                    pause = POLL_MIN_MS
                    withTimeoutOrNull(current.feed.pollMs) { current.manual.receive() }
                    continue
                }
                // UnknownRun and idle runs back off, doubling to at most 5 s.
                withTimeoutOrNull(pause) { current.manual.receive() }
                pause = minOf(POLL_MAX_MS, 2 * pause)
            }
    }

    private suspend fun refetch(current: Session, asset: ReplayAsset): ReplayUrlRefresh =
        current.refetch.withLock refetch@{

            // Unless the home check was asked, reuse the locally indexed asset when its URL
            // changed and has not expired yet.
            if (!ReplayAtHome.asked()) {
                // Unless the home check was asked, an indexed asset whose URL differs from the
                // failing one and has not reached its deadline is reused without a request.
                when (val local = current.cursor.projection()
                    ?.asset(asset.assetId)
                    ?.takeIf { it.url != asset.url && elapsedMs() < it.urlDeadlineElapsedMs }) {
                    null -> Unit
                    else -> return@refetch ReplayUrlRefresh.Fresh(local)
                }
            }

            // The page is asked for after the playback position, so the failing asset is likely
            // listed again.
            val position = current.cursor.playbackAfter()
            val result = try {
                current.feed.page(position)
            } catch (cloud: ReplayCloudHandoff) {
                // The feed handed the session over to the cloud, so the cloud leg takes it.
                cloudHandoff(current)
                // A handoff answers Later; the cloud session serves the bytes after the rebuild.
                return@refetch ReplayUrlRefresh.Later
            }
            log("manifest refetch after=${position ?: "-"} result=${result::class.java.simpleName}")
            when (result) {
                is ReplayManifestResult.Page -> {
                    try {
                        // A page that does not fit the requested position is offered at the
                        // cursor's own position instead.
                        if (!current.cursor.accept(result.page, position)) {
                            // If the page does not fit there, it is offered at the cursor's own
                            // position.
                            current.cursor.accept(result.page, current.cursor.after)
                        }
                    } catch (wrong: IllegalArgumentException) {
                        // A contradictory page leaves the URL to be asked for again later.
                        return@refetch ReplayUrlRefresh.Later
                    }
                    if (current.cursor.stale) {
                        val staleCause = current.cursor.staleCause
                        // A stale page fences the session, and the reader is told to retry later.
                        fence(current, staleCause ?: "bounds")
                        return@refetch ReplayUrlRefresh.Later
                    }
                    // An asset no longer in the cursor's projection is Gone.
                    val next = current.cursor.projection()?.asset(asset.assetId)
                        ?: return@refetch ReplayUrlRefresh.Gone
                    ReplayUrlRefresh.Fresh(next)
                }
                is ReplayManifestResult.Refused -> when (result.status) {
                    // Only 401 and 403 end playback; other refusals are retried later.
                    401, 403 -> {
                        // A 401 or 403 ends the session, as unpaired when the code is not_paired;
                        // other refusals and results answer Later.
                        refused(current, result.code == "not_paired")
                        ReplayUrlRefresh.Refused
                    }
                    else -> ReplayUrlRefresh.Later
                }
                else -> ReplayUrlRefresh.Later
            }
        }

    /** Evidence used only to display the live line. */
    private class Delay(val now: CameraNow?, val framePtsUs: Long?, val capturedUs: Long?) {
        /**
         * The delay is derived each time from the held mapping and capture time.
         */
        val us: Long? get() = delayUs(now, capturedUs)
    }

    /** Publishes the view for [current]; a session that is no longer the active one is ignored. */
    internal fun render(current: Session) {
        // Publishes only for the current session.
        if (session !== current) {
            return
        }
        val progress = current.owner?.progress?.value
        val cursor = current.cursor
        // A stopped session keeps its stop reason; otherwise the stage is derived from player and cursor state.
        val stopped = current.stopped ?: when {
            // A fence in progress always shows Buffering.
            current.fencing.get() ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            // A player past metadata drives the stage through playing; otherwise the checks below
            // go through trouble first, then cursor state, and the first match wins.
            progress != null && current.owner?.hasPlayer == true &&
                    progress.stage !in setOf(
                        IndexedPlaybackOwner.Stage.UNAVAILABLE,
                        IndexedPlaybackOwner.Stage.METADATA_PENDING,
                        IndexedPlaybackOwner.Stage.CLOSED,
                    ) ->
                playing(current, progress)
            current.trouble is Trouble.Unreachable -> {
                // The nearby wording is used when the feed is nearby or the failure reason says
                // so.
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
            // A resume that already sits at the end reports the end, as truncated when the media
            // state says so.
            cursor.resumedAtEnd ->
                if (cursor.mediaState == ReplayMediaState.TRUNCATED) {
                    ended(cursor, true)
                } else {
                    Triple("WINDOW_END", t("End of this recording", "\u672c\u5f55\u50cf\u7ed3\u675f"), Outcome.ENDED)
                }
            // A held part's timing decides before the media state does.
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
            // An unavailable recording with timing_untrusted gets the timing message instead of
            // the generic reason.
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
            // Truncated media with something presentable still plays up to the cut, so it shows
            // Buffering.
            cursor.mediaState == ReplayMediaState.TRUNCATED && cursor.presentable ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            cursor.mediaState == ReplayMediaState.TRUNCATED ->
                ended(cursor, false)
            // Pending media whose awaited part has pending timing shows the timing-pending stage.
            cursor.mediaState == ReplayMediaState.PENDING && cursor.awaited?.timing == ReplayTiming.PENDING ->
                Triple("TIMING_PENDING", TIMING_PENDING, Outcome.TIMING_PENDING)
            cursor.mediaState == ReplayMediaState.PENDING && cursor.presentable ->
                Triple("BUFFERING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            // A joining cursor with parts held shows Buffering under its own JOINING stage name.
            cursor.mediaState == ReplayMediaState.PENDING && cursor.joining && cursor.retainedParts > 0 ->
                Triple("JOINING", t("Buffering", "\u6b63\u5728\u52a0\u8f7d"), Outcome.BUFFERING)
            // Pending media with held parts, or an awaited playable part of unknown disposition,
            // waits for more media; with neither it waits for the upload.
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
            // Unavailable media splits on whether the cursor proves the camera saved no video.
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
        // A position is published only for clocked outcomes.
        val position = progress
            ?.takeIf { outcome in CLOCKED }
            ?.let { positionSeconds(it, current.firstPtsUs) }
        // A seek window requires a running, unfenced, selected session in a showing outcome, and a
        // non-empty range.
        val seek = progress
            ?.takeIf {
                current.stopped == null && !current.fencing.get() && current.selected != null && outcome in SHOWING
            }
            ?.let { shown ->
                val seekStartUs = shown.seekStartUs
                val seekEndUs = shown.seekEndUs
                val mediaPositionUs = shown.mediaPositionUs
                // The position is clamped into the window. For example, a start of 2_000_000, an
                // end of 8_000_000 and a position of 9_000_000 give 8_000_000.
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
        // Settled means no stop, no trouble, an answered manifest and nothing left to page or
        // poll; terminal needs that plus an end outcome.
        val settled = current.stopped == null && current.trouble == null && current.answered &&
                !cursor.paging && !cursor.wantsPoll
        val presses = this.presses
        val aspect = current.aspect
        // Without settling, even an end outcome is not terminal, because later pages can still
        // change it.
        val terminal = settled && outcome in setOf(
            Outcome.TRUNCATED,
            Outcome.REST_NOT_SHOWN,
            Outcome.UNAVAILABLE,
            Outcome.ENDED,
            Outcome.TIMING_UNTRUSTED,
            Outcome.REST_TIMING_UNTRUSTED,
            Outcome.CANNOT_BE_SHOWN,
        )
        // The shortened notice is shown only while a picture may be on screen.
        val shortenedLine = if (cursor.shortened && outcome in SHOWING) SHORTENED else null
        val pictures = this.pictures
        val playerOpen = current.stopped == null
        val soundWithheld = cursor.withholdsSound && outcome in SHOWING
        val liveLine = live(current, progress, outcome)
        val runActive = cursor.runActive
        // The nearby flag also holds while waiting for the nearby camera, even when the feed is
        // not nearby.
        val nearby = current.feed.source == ReplayFeed.Source.NEARBY ||
                (current.trouble as? Trouble.Unreachable)?.reason == "waiting_nearby_camera"
        // The render time is hidden once the session is stopped or fencing.
        val firstRenderedAtMs = progress?.firstRenderedAtMs
            ?.takeIf { current.stopped == null && !current.fencing.get() }
        // Positional arguments follow View's field order, so reordering View's fields shifts these
        // values.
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
        // The stage is logged only when it changes.
        line(current, stage, progress)
    }

    /** The camera's clock and the capture time of the frame on screen, once a frame has rendered. */
    private fun delay(current: Session, progress: IndexedPlaybackOwner.Progress?): Delay {
        // The scheduled PTS is used only after a first frame has rendered, so no delay is quoted
        // before a picture.
        val pts = progress?.scheduledFramePtsUs?.takeIf { progress.firstRenderedAtMs != null }
        // Only run targets have a camera clock to map.
        val run = (current.selection.target as? PlaybackTarget.Run)?.run
        val now = run?.let { ports.cameraNow?.invoke(it) }
        val capturedUs = pts?.let { current.cursor.capturedUs(it) }
        return Delay(now, pts, capturedUs)
    }

    private fun live(current: Session, progress: IndexedPlaybackOwner.Progress?, outcome: Outcome): String? {
        val cursor = current.cursor
        // Labels only live-capable outcomes on run targets.
        if (outcome !in LIVE_LABELLED) {
            return null
        }
        if (current.selection.target !is PlaybackTarget.Run) {
            return null
        }
        val delay = delay(current, progress)
        // More is expected after the end when the cursor still wants polls and the run ended by
        // status.
        val text = liveText(
            cursor.runActive,
            cursor.wantsPoll && cursor.runEndedByStatus,
            progress?.firstRenderedAtMs != null,
            delay.now,
            delay.capturedUs,
        ) ?: return null
        // With a nearby feed, the uploading notice becomes a waiting notice, because the rest
        // comes from the camera rather than an upload.
        return if (text == UPLOADING_REST && current.feed.source == ReplayFeed.Source.NEARBY) {
            t(
                "Recording ended \u00b7 Waiting for remaining video\u2026",
                "\u5f55\u5236\u5df2\u7ed3\u675f \u00b7 \u6b63\u5728\u7b49\u5f85\u5176\u4f59\u5f55\u50cf\u2026",
            )
        } else {
            text
        }
    }

    private var job: Job? = null

    // One opening of the replay. Its fields track the fence progress, the latest trouble, what has
    // been logged and the channels that wake follow.
    internal class Session(
        val selection: IndexedPlaybackSelection,
        val scope: CoroutineScope,
        resume: ReplayResume?,
        val generation: Long,
    ) {
        /**
         * Set on revocation; the reader's revoked check reads it together with selected.
         */
        @Volatile var revoked = false
        @Volatile var terminal = false
        /**
         * The first stop reason. render shows it in place of any derived stage.
         */
        @Volatile var stopped: Triple<String, String, Outcome>? = null
        /**
         * True from the first fence on; it is never cleared, because a fenced session is only
         * replaced.
         */
        val fencing = AtomicBoolean()
        @Volatile var owner: IndexedPlaybackOwner? = null
        lateinit var feed: ReplayFeed
        /**
         * The owner's teardown report; both fenced and ended wait for it.
         */
        var teardown: IndexedPlaybackOwner.Teardown? = null
        var reader: VerifiedOriginalByteReader? = null
        var trouble: Trouble? = null
        var troubleLogged: Trouble? = null
        var trace: ReplayPartTrace? = null
        /**
         * Cause of the fence, later used for the failure message and the fence log.
         */
        @Volatile var cause: String = "bounds"
        var lastError: String? = null
        var logged: String? = null
        var fenceLogged = false
        var answered = false
        var aspect: Float? = null
        /** -1 while no picture is awaited. */
        var awaitingPicture = -1L
        /**
         * Built from the selection and resume point, so a rebuilt session starts where the cursor
         * left off.
         */
        val cursor = IndexedPlaybackCursor(selection, resume)
        var clockSegment = 0
        var firstPtsUs: Long? = null
        var awaitingBlank: Surface? = null
        var blankAskedMs: Long? = null
        var blankedMs: Long? = null
        @Volatile var detectedMs = 0L
        @Volatile var cloudOnly = false

        /**
         * Cut to null by release and cut, which stops the reader and blocks seeks.
         */
        @Volatile var selected: IndexedPlaybackSelection? = selection
        /**
         * Both channels are conflated, so repeated signals collapse into one wake-up.
         */
        val consumed = Channel<Unit>(Channel.CONFLATED)
        val manual = Channel<Unit>(Channel.CONFLATED)
        /**
         * Serializes refetch for this session.
         */
        val refetch = Mutex()
    }

    /** What the replay screen shows. */
    data class View(
        val open: Boolean = false,
        val text: String = "",
        val stage: String = "CLOSED",
        val generation: Long = 0L,
        val aspect: Float? = null,
        val outcome: Outcome = Outcome.CLOSED,
        val positionSeconds: Long? = null,
        val seek: Seek? = null,
        val terminal: Boolean = false,
        val notice: String? = null,
        val picture: Long = 0L,
        val pictureShown: Boolean = false,
        val soundWithheld: Boolean = false,
        val live: String? = null,
        val nearby: Boolean = false,
        val runActive: Boolean = false,
        val renderedAtMs: Long? = null,
    ) {
        /** Whether the session waits on something a manual check can ask for again. */
        val canCheckAgain: Boolean get() = open && !terminal && outcome in WAITING
    }
    /** Logs the live delay's inputs while [current] is still the session. */
    private fun delayLine(current: Session) {
        // Only the current session logs.
        if (session !== current) {
            return
        }
        val progress = current.owner?.progress?.value
        val d = delay(current, progress)
        // Missing values are logged as −1 or "-", and spaces in the label become underscores so
        // the line stays one token per field.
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
        // Maps the player stage to a view stage. At a segment end, held parts no longer count as
        // parts ahead, and only then does the awaited part's timing decide the outcome.
        val cursor = current.cursor
        val first = current.firstPtsUs
        // At a segment end nothing is ahead, so the wait reason becomes server trouble or a
        // pending upload.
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
                ReplayTiming.UNKNOWN -> Outcome.REST_NOT_SHOWN
                // Pending timing yields to an unreachable server, since then whether the part
                // arrives is unknown.
                ReplayTiming.PENDING ->
                    if (waiting == Outcome.BUFFERING_UNREACHABLE) waiting else Outcome.TIMING_PENDING
                else -> waiting
            }
            IndexedPlaybackOwner.Stage.WINDOW_END -> {
                // A truncated window end returns the truncation message directly, bypassing the
                // text below.
                if (cursor.mediaState == ReplayMediaState.TRUNCATED) {
                    return ended(cursor, true)
                }
                Outcome.ENDED
            }
            IndexedPlaybackOwner.Stage.BUFFERING -> waiting
            IndexedPlaybackOwner.Stage.NATIVE_READY -> Outcome.LOADED
            else -> when {
                // Ready with no frame rendered is still LOADED; once a later frame than the first
                // is scheduled, it counts as PLAYING.
                progress.firstRenderedAtMs == null -> Outcome.LOADED
                first != null && progress.scheduledFramePtsUs?.let { it > first } == true -> Outcome.PLAYING
                else -> Outcome.FIRST_FRAME
            }
        }
        // The clock suffix is left out until something has rendered or played.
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
        // The stage name is the player stage's name, not the outcome's.
        return Triple(progress.stage.name, text, outcome)
    }

    /** Logs [stage] once per change. */
    private fun line(current: Session, stage: String, progress: IndexedPlaybackOwner.Progress?) {
        // Repeats of the same stage are not logged again.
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

  /**
   * The collaborators this class reaches through, injected so they can be replaced.
   */
  class Ports(
    val manifest: ReplayManifestSource,
    val mediaHost: String,
    val pairing: (String) -> Flow<String>,
    val connection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    val cameraNow: ((ReplayRun) -> CameraNow?)? = null,
    val albumDenial: ((ReplayRun, () -> Set<String>) -> Flow<AlbumAuthority.LiveDenial?>)? = null,
    val feeds: ReplayFeed.Factory? = null,
    val targetFeeds: ReplayFeed.TargetFactory? = null,
    /** Reads the kept bytes of an asset of a run. */
    val kept: (suspend (ReplayRun, ReplayAsset) -> ByteArray?)? = null,
    val settledBufferAheadMs: Int? = null,
    /** The chunk size in bytes for ranged reads; null when not set. */
    val rangeBytes: Int? = null,
  )

  // A seek window ties the segment and range to the session generation, so seek rejects windows
  // from replaced sessions.
  data class Seek(
    val segment: Int,
    val startUs: Long,
    val endUs: Long,
    val positionUs: Long,
    val generation: Long = 0L,
  )
}
