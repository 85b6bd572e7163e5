package video.pose.app.ui.album

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumPlaybackPreparation
import video.pose.app.album.AlbumPlaybackRequest
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.MediaRef
import video.pose.app.album.OpenProgress
import video.pose.app.album.Playable
import video.pose.app.calls.CallReplayCache
import video.pose.app.calls.CallReplayDownload
import video.pose.app.calls.CallSpan
import video.pose.app.calls.CallsParts
import video.pose.app.calls.SpanMedia
import video.pose.app.ui.t

/** Renders calls as ordinary clip rows and serves only their offline call angle to the shared player. */
class CallClipSource(
    private val parts: CallsParts,
    private val scope: CoroutineScope,
    private val download: CallReplayDownload? = null,
    private val cache: CallReplayCache? = null,
    private val portraitScreen: () -> Boolean = { false },
    private val awaitVisible: suspend () -> Unit = {},
    private val pollMs: Long = 4_000,
    private val finder: CallSpanFinder = CallSpanFinder(parts.remote),
) : AlbumClips by EmptyAlbumClips {
    private class Shown(
        val span: CallSpan, val groupId: String, val title: String, val ms: Long?, val lengthMs: Long?,
    )

    private val shown = MutableStateFlow<Map<ClipKey, Shown>>(emptyMap())
    private val progress = MutableStateFlow<OpenProgress?>(null)
    override val openProgress: StateFlow<OpenProgress?>
        get() = progress

    // Sharing starts eagerly, so clips follows shown even with no collector.
    override val clips: StateFlow<List<Clip>> = shown
        .map { rows -> rows.map { clipOf(it.value) } }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Register one call so that it appears as an ordinary album clip. */
    fun show(entry: CallRunEntry, groupId: String): ClipKey {
        val key = CallClips.key(entry.span)
        // Showing the same key again replaces the earlier entry.
        shown.update { it + (key to Shown(entry.span, groupId, entry.title, entry.ms, entry.lengthMs)) }
        return key
    }

    /** Resolve a navigation reference to a call span.
     *  A span found by the finder is also shown in this view so the player can open it. */
    suspend fun resolve(ref: MediaRef.Run, group: String, generation: Long, current: () -> Boolean = { true }): CallLookup =
        when {
            // Only references whose rider is "call" belong to this source; others are Absent
            // without a lookup.
            ref.riderId != "call" -> CallLookup.Absent
            !current() -> CallLookup.Retry
            else -> shown.value[ClipKey(ref.sessionId, ref.runId)]
                ?.takeIf { it.groupId == group && it.span.readable && it.span.hasVideoContent }
                ?.let { CallLookup.Found(it.span) }
                ?: when (val found = finder.find(ref, group, generation, current)) {
                    is CallLookup.Found -> found.span?.let { span ->
                        if (!current()) return CallLookup.Retry
                        // The found span is registered before returning, so a later capture or
                        // route for the same key finds it through known().
                        show(
                            CallRunEntry(
                                span,
                                null,
                                t("Call", "通话"),
                                span.startedAt,
                                span.endedAt?.let { end -> span.startedAt?.let { end - it } },
                                null,
                            ),
                            group,
                        )
                        found
                    } ?: found
                    else -> found
                }
        }

    // Call clips are opened through the playback port only.
    override suspend fun open(clip: ClipKey, cameraId: String): Playable? = null

    override val playback: AlbumPlaybackPort = object : AlbumPlaybackPort {
        override fun route(key: AlbumReadKey): AlbumPlaybackRoute? {
            val route = AlbumPlaybackRoute.ORIGINAL_COPY
            // ORIGINAL_COPY is the only route, and only for shown keys.
            return if (known(key) == null) null else route
        }

        override fun capture(key: AlbumReadKey, route: AlbumPlaybackRoute): AlbumPlaybackRequest? =
            known(key)?.takeIf { route == AlbumPlaybackRoute.ORIGINAL_COPY }?.let { entry ->
                AlbumPlaybackRequest(
                    key,
                    route,
                    this@CallClipSource,
                    entry,
                ) { known(key) != null }
            }

        override suspend fun open(request: AlbumPlaybackRequest): AlbumPlaybackAnswer {
            val entry = request.attachment as? Shown
            // Requests captured by another source, or ones no longer current, are refused before
            // any media lookup.
            if (request.owner !== this@CallClipSource || entry == null || !request.current()) {
                return AlbumPlaybackAnswer.Unavailable(false)
            }
            val portrait = portraitScreen()
            var media = parts.spans.mediaOf(entry.span.id)?.forScreen(portrait)
                ?: return AlbumPlaybackAnswer.Unavailable(true, true)
            // mediaOf may suspend, so the request is checked again before waiting on or
            // downloading anything.
            if (!request.current()) return AlbumPlaybackAnswer.Unavailable(false)
            if (media.replayPending) {
                media = awaitReplay(entry.span.id, portrait, media) { request.current() }
                    ?: return AlbumPlaybackAnswer.Unavailable(false)
            }

            var heard = media
            var temporaryOffer: CallReplayCache.Hold? = null
            try {
                download?.let items@{ downloader ->
                    val items = downloader.items(media)
                    if (items.isEmpty()) return@items
                    try {
                        temporaryOffer = cache?.hold(entry.span.callId, items.map { it.sha256 })
                        // The first report is zero bytes out of the sum of all item sizes, for
                        // example 0 of 3000 for items of 1000 and 2000 bytes.
                        progress.value = OpenProgress.Downloading(0, items.sumOf { it.bytes })
                        when (
                            val result = withContext(Dispatchers.IO) {
                                downloader.fetchAll(items, { got, total ->
                                    progress.value = OpenProgress.Downloading(got, total)
                                }) {
                                    // Current URLs of the span's items, keyed by SHA-256.
                                    parts.spans.mediaOf(entry.span.id)?.forScreen(portrait)
                                        ?.let(downloader::items)
                                        ?.associate { it.sha256 to it.url }
                                }
                            }
                        ) {
                            is CallReplayDownload.Result.Done -> {
                                heard = CallReplayDownload.localized(media, result.files)
                                // Cache trimming runs in the background and its failure is
                                // ignored, so playback never waits on it.
                                cache?.let { catalog -> scope.launch { runCatching { catalog.enforceCap() } } }
                            }

                            is CallReplayDownload.Result.NoSpace -> {
                                progress.value = OpenProgress.NoSpace(result.total)
                                return AlbumPlaybackAnswer.Unavailable(false)
                            }

                            // On failure, heard is still the remote media, and playback goes on
                            // with it.
                            CallReplayDownload.Result.Failed -> Unit
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the general catch below never swallows it
                        // and the open stops instead of falling back to remote media.
                        throw error
                    } catch (error: Exception) {
                        // A failed download falls back to the remote media.
                    } finally {
                        // Only Downloading is cleared, so a NoSpace state set just above remains
                        // visible after returning.
                        if (progress.value is OpenProgress.Downloading) progress.value = null
                    }
                }
                // The download can take long, so currency is checked again. Any progress is
                // cleared so a stale indicator does not remain.
                if (!request.current()) {
                    progress.value = null
                    return AlbumPlaybackAnswer.Unavailable(false)
                }
                // The hold is copied into a val so the playable's close callback releases it. Once
                // a playable exists, temporaryOffer is cleared so the outer finally leaves the
                // hold to that playable. When callPlayable returns null, the finally closes it
                // instead.
                val hold = temporaryOffer
                return callPlayable(heard, entry.span.id) { hold?.close() }
                    ?.also { temporaryOffer = null }
                    ?.let(AlbumPlaybackAnswer::Ready)
                    ?: AlbumPlaybackAnswer.Unavailable(true)
            } finally {
                // A hold not handed over to the playable is released here.
                temporaryOffer?.close()
            }
        }

        // Call clips are never prepared ahead; only open serves them.
        override suspend fun prepare(request: AlbumPlaybackRequest): AlbumPlaybackPreparation =
            AlbumPlaybackPreparation.Unavailable(true)
    }

    // Waits until a pending replay has media, reporting progress while it waits.
    private suspend fun awaitReplay(
        spanId: String, portrait: Boolean, first: SpanMedia, current: () -> Boolean,
    ): SpanMedia? = awaitPendingReplay(
        first = first,
        pollMs = pollMs,
        awaitVisible = awaitVisible,
        current = current,
        ask = { parts.spans.mediaOf(spanId)?.forScreen(portrait) },
        publish = { progress.value = it },
    )

    override fun hide(clip: ClipKey) {
        val entry = shown.value[clip] ?: return
        shown.update { it - clip }
        // Deletion runs in scope, so hide returns before the call is deleted.
        scope.launch { parts.deleteCalls(entry.groupId, listOf(entry.span.callId)) }
    }

    private fun clipOf(entry: Shown): Clip = Clip(
        key = CallClips.key(entry.span), title = entry.title, startedWallEpochMs = entry.ms, hidden = false, recording = false,
        angles = listOf(ClipAngle("call", t("Call", "通话"), Copy.Offline, null, entry.lengthMs)),
        callSpanId = entry.span.id,
    )

    // The call angle is reachable through the camera id "call" and also "auto".
    private fun known(key: AlbumReadKey): Shown? = shown.value[ClipKey(key.sessionId, key.runId)]
        ?.takeIf { key.riderId == "call" && (key.cameraId == "call" || key.cameraId == "auto") }
}
