package video.pose.app.rider

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.media.HttpReplayManifest
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.ui.t
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

class RiderReplay : AutoCloseable {

  companion object {
    /** Truncation reasons that mean the camera never saved the missing material. */
    private val NOT_SAVED = setOf("global_ring_evicted", "mount_unavailable")

    val CANNOT_BE_SHOWN: String
      get() = t("This recording cannot be shown.",
        "\u65e0\u6cd5\u663e\u793a\u8fd9\u6bb5\u5f55\u50cf\u3002")

    val SILENT: String
      get() = t("Video only: this recording's sound is not played.",
        "\u4ec5\u753b\u9762\uff1a\u4e0d\u64ad\u653e\u8fd9\u6bb5\u5f55\u50cf\u7684\u58f0\u97f3\u3002")

    /** One diagnostic line describing every bound of [page]. */
    internal fun timing(page: ReplayManifestPage): String =
      "timing=" + page.bounds.joinToString(",") { bound ->
        "${bound.ordinal}:${bound.timing.wire ?: "unknown"}/${bound.withdrawalEpoch}" +
          (bound.detail?.let { "/$it" } ?: "")
      }.ifEmpty { "-" }

    /** Display aspect of a video frame, or null when the result is not a sane shape. */
    fun aspectOf(width: Int, height: Int, pixelWidthHeightRatio: Float): Float? {
      // A zero or negative side has no shape to show, so there is no aspect rather than a division
      // by zero or a negative ratio.
      if (width <= 0 || height <= 0) return null
      // A missing, zero, negative or non-finite pixel ratio counts as square pixels.
      val ratio =
        if (pixelWidthHeightRatio.isFinite() && pixelWidthHeightRatio > 0f) pixelWidthHeightRatio else 1f
      // For example, 1920x1080 with square pixels gives 1.78. Anything outside 0.2 to 5, or
      // non-finite, is rejected as not a sane frame.
      return (width * ratio / height).takeIf { it.isFinite() && it in 0.2f..5f }
    }

    /** Fits a frame of [aspect] (16:9 when unknown) into the available width and height. */
    fun box(availableWidth: Float, aspect: Float?, maxHeight: Float): Pair<Float, Float> {
      // This applies the same 0.2 to 5 bounds as aspectOf, so an out-of-range aspect also falls
      // back to 16:9.
      val shape = aspect?.takeIf { it.isFinite() && it in 0.2f..5f } ?: (16f / 9f)
      val height = availableWidth / shape
      // With width 360 at 16:9 the height is 202.5. If maxHeight is 150, height is capped and the
      // width shrinks to about 266.7 to keep the shape.
      return if (height <= maxHeight) {
        availableWidth to height
      } else {
        maxHeight * shape to maxHeight
      }
    }

    private fun unreachable(failure: String?): String =
      t("Cannot reach the video server", "\u65e0\u6cd5\u8fde\u63a5\u89c6\u9891\u670d\u52a1\u5668") +
        (failure?.let { t(" ({a})", "\uff08{a}\uff09", "a" to it) } ?: "") +
        t(". Still trying.", "\uff0c\u4ecd\u5728\u5c1d\u8bd5\u3002")

    internal fun waitingFor(partsAhead: Int, serverTrouble: Boolean, pending: Boolean): Outcome =
      when {
        // Parts already queued outrank server trouble, so playback still counts as plain buffering
        // while it has material ahead.
        partsAhead > 0 -> Outcome.BUFFERING
        serverTrouble -> Outcome.BUFFERING_UNREACHABLE
        // An incomplete recording is reported only when the server is reachable and nothing is
        // queued.
        pending -> Outcome.BUFFERING_INCOMPLETE
        else -> Outcome.BUFFERING
      }

    /** Key, message and outcome for a cursor that stopped early; [shown] tells whether any of it played. */
    private fun ended(cursor: IndexedPlaybackCursor, shown: Boolean): Triple<String, String, Outcome> {
      val reason = cursor.truncation?.reason ?: "unknown"
      // Untrusted timing is checked before the not-saved reasons and gets its own keys and
      // outcomes.
      if (reason == "timing_untrusted") {
        return if (shown) {
          Triple("REST_TIMING_UNTRUSTED", REST_TIMING_UNTRUSTED, Outcome.REST_TIMING_UNTRUSTED)
        } else {
          Triple("TIMING_UNTRUSTED", TIMING_UNTRUSTED, Outcome.TIMING_UNTRUSTED)
        }
      }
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
      // The result is null only when nothing was rendered and nothing was played before.
      if (progress.firstRenderedAtMs == null && progress.playedBeforeUs == 0L) {
        return null
      }
      var here = 0L
      if (progress.scheduledFramePtsUs != null && firstPtsUs != null) {
        // This is clamped at zero so a scheduled frame earlier than the first one cannot move the
        // position back. For example, 10,000,000 µs played before plus a frame 2,500,000 µs past
        // the first gives 12 seconds.
        here = (progress.scheduledFramePtsUs!! - firstPtsUs).coerceAtLeast(0L)
      }
      return (progress.playedBeforeUs + here) / 1_000_000
    }

    private fun clock(progress: IndexedPlaybackOwner.Progress, firstPtsUs: Long?): String {
      val seconds = positionSeconds(progress, firstPtsUs) ?: 0L
      // For example, 125 seconds gives "2:05". Before anything is rendered this shows "0:00".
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
      override suspend fun page(run: ReplayRun, after: Long?): ReplayManifestResult {
        // Later pages always come from [own] without the shared check.
        if (after != null) return own.page(run, after)
        val first = own.page(run, null)
        if (first is ReplayManifestResult.Page) {
          report(timing(first.page))
          // The shared check runs in [background], so the first page is returned without waiting
          // for it. A refusal is reported afterwards through [refusedLater], and the page already
          // returned stands.
          background.launch {
            if (authorize(run, shared(run, 0L)) !is ReplayManifestResult.Page) {
              refusedLater(run)
            }
          }
        }
        return first
      }
    }

    fun forAlbum(graph: AppGraph): RiderReplay? {
      val mount = graph.existingMount() ?: return null
      val authority = graph.albumAuthority() ?: return null
      val backend = HttpReplayManifest(graph.config.originalsEndpoint, {
        mount.record.credential ?: error("originals credential unavailable")
      }, graph.config.mediaHost)
      // This set only grows, and adding a run twice leaves it unchanged.
      val refusedLater = MutableStateFlow(emptySet<ReplayRun>())
      val observed = sharingFirstPage(authority.observing(backend), graph.appScope, authority::authorize,
        { line -> runCatching { Log.i("PoseReplay", line) } },
        { run -> refusedLater.value = refusedLater.value + run },
        { run, after -> graph.sharedFirstPage(mount, run, after) })
      return RiderReplay(graph.app, graph.appScope,
        Ports(observed, graph.config.mediaHost, { camera ->
          flow { emit(authority.transportFor(camera)) }
        },
          inhibitions = { run: ReplayRun, _: () -> Unit ->
            merge(
              authority.inhibitions.drop(1).map { authority.inhibits(run) },
              refusedLater.map { run in it }
            )
          },
          feeds = graph.playbackFeeds(observed),
          original = { run, at -> graph.originalAt(mount, run, at) },
          timeoutMs = 30000,
          maxBytes = 8388608))
    }

    fun from(graph: AppGraph): RiderReplay? {
      val mount = graph.existingMount() ?: return null
      val backend = HttpReplayManifest(graph.config.originalsEndpoint, {
        mount.record.credential ?: error("originals credential unavailable")
      }, graph.config.mediaHost, diagnostics = true)
      val authority = graph.albumAuthority()
      val observed: ReplayManifestSource = authority?.observing(backend) ?: backend
      val peers = mount.db.trustedPeerDao()
      // Without an album authority there are no inhibitions to observe.
      val inhibitions: ((ReplayRun, () -> Unit) -> Flow<Boolean>)? = if (authority != null) {
        { run: ReplayRun, _: () -> Unit ->
          authority.inhibitions.drop(1).map { authority.inhibits(run) }
        }
      } else {
        null
      }
      return ReplayLab.opened(RiderReplay(graph.app, graph.appScope,
        Ports(ReplayLab.manifest(observed), graph.config.mediaHost, { camera ->
          if (camera == mount.deviceId) {
            // A run from this device's own camera needs no peer transport.
            flowOf("self")
          } else {
            authority?.let {
              // Combining with inhibitions re-checks excludes on every change, so an excluded
              // camera yields null even when a transport exists.
              peers.transportExchange(camera).combine(it.inhibitions) { transports, _ ->
                if (it.excludes(camera)) null else transports.firstOrNull()
              }
            } ?: peers.transportExchange(camera).map { it.firstOrNull() }
          }
        },
          cameraNow = { run ->
            graph.rider.value?.let { rider ->
              cameraNowFor(rider.view.value, run, runCatching { rider.riderNow() }.getOrNull())
            }
          },
          inhibitions = inhibitions,
          feeds = graph.playbackFeeds(ReplayLab.manifest(observed)))))
    }
  }

  /** How far a shown frame lags behind the camera's present moment. */
  private class Delay(val now: CameraNow, val framePtsUs: Long?, val capturedUs: Long?) {
    /**
     * This is recomputed on every read from [now] and [capturedUs].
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
    PLAYER_ERROR
  }
}
