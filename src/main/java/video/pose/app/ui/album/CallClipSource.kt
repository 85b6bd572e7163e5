/*
 * Presents call spans as ordinary album clips, each with a single "call" angle, and plays them
 * only through its playback port. The shown map is the shared state: show and resolve add entries,
 * hide removes them, the clips flow mirrors them, and route, capture and open accept only keys
 * still present in it. Opening a call reads the span's media, polls while a replay is pending, can
 * download the media items into the replay cache under a hold, and builds the playable with
 * callPlayable. Progress for processing, downloading and lack of space goes to one flow that the
 * overlay reads. The top-level helpers wire this source into Compose and into the recording door,
 * pick the compare source from a lookup result, and format the processing line.
 */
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
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.PlaybackItem

/** Renders calls as ordinary clip rows and serves only their offline call angle to the shared player. */
class CallClipSource(
    private val parts: CallsParts,
    private val scope: CoroutineScope,
    private val download: CallReplayDownload? = null,
    private val cache: CallReplayCache? = null,
    private val portraitScreen: () -> Boolean = { false },
    private val awaitVisible: suspend () -> Unit = {},
    private val pollMs: Long = PENDING_POLL_MS,
    private val finder: CallSpanFinder = CallSpanFinder(parts.remote),
) : AlbumClips by EmptyAlbumClips {
    // Per-clip record kept in the shown map; it is also the attachment of every playback request
    // this source captures, so open can recover the span without another lookup.
    private class Shown(
        val span: CallSpan, val groupId: String, val title: String, val ms: Long?, val lengthMs: Long?,
    )

    // Keyed by CallClips.key of the span, so showing the same span again replaces its entry rather
    // than adding a duplicate.
    private val shown = MutableStateFlow<Map<ClipKey, Shown>>(emptyMap())
    // Null means the overlay shows nothing; NoSpace is deliberately left set after open returns,
    // while Downloading and Processing are cleared when their step ends.
    private val progress = MutableStateFlow<OpenProgress?>(null)
    override val openProgress: StateFlow<OpenProgress?>
        get() = progress

    // Started eagerly so the clip list is ready without a subscriber; every change to shown
    // rebuilds all rows through clipOf.
    override val clips: StateFlow<List<Clip>> = shown
        .map { rows -> rows.map { clipOf(it.value) } }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Register one call so that it appears as an ordinary album clip. */
    fun show(entry: CallRunEntry, groupId: String): ClipKey {
        val key = CallClips.key(entry.span)
        shown.update { it + (key to Shown(entry.span, groupId, entry.title, entry.ms, entry.lengthMs)) }
        return key
    }

    /** Resolve a navigation reference to a call span.
     *  A span found by the finder is also shown in this view so the player can open it. */
    suspend fun resolve(ref: MediaRef.Run, group: String, generation: Long, current: () -> Boolean = { true }): CallLookup =
        when {
            // Only refs whose rider is "call" belong here; any other ref is Absent without asking
            // the finder.
            ref.riderId != "call" -> CallLookup.Absent
            // A request that is already stale gets Retry before any lookup; current is checked
            // again after the finder suspends.
            !current() -> CallLookup.Retry
            else -> shown.value[ClipKey(ref.sessionId, ref.runId)]
                ?.takeIf { it.groupId == group && it.span.readable && it.span.hasVideoContent }
                ?.let { CallLookup.Found(it.span) }
                ?: when (val found = finder.find(ref, group, generation, current)) {
                    is CallLookup.Found -> found.span?.let { span ->
                        if (!current()) return CallLookup.Retry
                        // A span the finder returned is registered under the "Call" title, with
                        // length equal to end minus start when both are known, e.g. start 1,000
                        // and end 61,000 give 60,000; otherwise null.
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
                        // The finder's own result is returned; a Found without a span is returned
                        // unchanged and nothing is shown.
                        found
                    } ?: found
                    else -> found
                }
        }

    // Call clips are opened through the playback port only.
    override suspend fun open(clip: ClipKey, cameraId: String): Playable? = null

    override val playback: AlbumPlaybackPort = object : AlbumPlaybackPort {
        // Calls offer just the original-copy route, and only for keys that known accepts; anything
        // else has no route.
        override fun route(key: AlbumReadKey): AlbumPlaybackRoute? {
            val route = AlbumPlaybackRoute.ORIGINAL_COPY
            return if (known(key) == null) null else route
        }

        // The request is owned by this source, carries the Shown entry, and stays current only
        // while the key is still shown, so hiding the clip invalidates it.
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
            // The identity check rejects requests captured by another source; stale or foreign
            // requests answer Unavailable(false).
            if (request.owner !== this@CallClipSource || entry == null || !request.current()) {
                return AlbumPlaybackAnswer.Unavailable(false)
            }
            // Orientation is read once so the first lookup, the replay polling and the URL refresh
            // during download all ask for the same screen variant.
            val portrait = portraitScreen()
            var media = parts.spans.mediaOf(entry.span.id)?.forScreen(portrait)
                ?: return AlbumPlaybackAnswer.Unavailable(true, true)
            if (!request.current()) return AlbumPlaybackAnswer.Unavailable(false)
            // A replay still being processed is polled until ready, timed out or stale; a stale
            // request ends with Unavailable(false).
            if (media.replayPending) {
                media = awaitReplay(entry.span.id, portrait, media) { request.current() }
                    ?: return AlbumPlaybackAnswer.Unavailable(false)
            }

            // Starts as the remote media and is swapped for the localized copy only when the
            // download finishes.
            var heard = media
            // Hold on the cache for this call's item hashes; whoever owns it at the end must close
            // it exactly once.
            var temporaryOffer: CallReplayCache.Hold? = null
            try {
                // Without a downloader, or with no items, playback goes straight to the remote
                // media; the label makes the empty case leave only this block.
                download?.let items@{ downloader ->
                    val items = downloader.items(media)
                    if (items.isEmpty()) return@items
                    try {
                        temporaryOffer = cache?.hold(entry.span.callId, items.map { it.sha256 })
                        // The first report is zero of the summed item sizes, e.g. items of 3 MB
                        // and 5 MB give Downloading(0, 8 MB).
                        progress.value = OpenProgress.Downloading(0, items.sumOf { it.bytes })
                        when (
                            val result = withContext(Dispatchers.IO) {
                                // Runs on the IO dispatcher; the last lambda re-reads the span's
                                // media each time it is called and maps each item hash to its
                                // current URL.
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
                                // Cap enforcement is started in the background and not awaited;
                                // its failures are discarded so they cannot affect playback.
                                heard = CallReplayDownload.localized(media, result.files)
                                cache?.let { catalog -> scope.launch { runCatching { catalog.enforceCap() } } }
                            }

                            is CallReplayDownload.Result.NoSpace -> {
                                // NoSpace stays in progress after return because the finally below
                                // clears only Downloading.
                                progress.value = OpenProgress.NoSpace(result.total)
                                return AlbumPlaybackAnswer.Unavailable(false)
                            }

                            // A failed fetch keeps heard as the remote media.
                            CallReplayDownload.Result.Failed -> Unit
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the generic catch below does not turn a
                        // cancelled open into a fallback.
                        throw error
                    } catch (error: Exception) {
                        // A failed download falls back to the remote media.
                    } finally {
                        if (progress.value is OpenProgress.Downloading) progress.value = null
                    }
                }
                // A request that went stale during the download clears progress and is refused;
                // the outer finally still releases the hold.
                if (!request.current()) {
                    progress.value = null
                    return AlbumPlaybackAnswer.Unavailable(false)
                }
                // The hold moves into the release lambda and temporaryOffer is nulled only when a
                // playable was built, so the playable owns it; if callPlayable returns null the
                // finally closes it instead.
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

        // Call clips cannot be prepared ahead; every preparation reports Unavailable(true).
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

    // Unknown clips are ignored; a known one disappears from the list at once and its call is
    // deleted from its group in the background.
    override fun hide(clip: ClipKey) {
        val entry = shown.value[clip] ?: return
        shown.update { it - clip }
        scope.launch { parts.deleteCalls(entry.groupId, listOf(entry.span.callId)) }
    }

    // Each clip has exactly one offline "call" angle whose length is the stored call length.
    private fun clipOf(entry: Shown): Clip = Clip(
        key = CallClips.key(entry.span), title = entry.title, startedWallEpochMs = entry.ms, hidden = false, recording = false,
        angles = listOf(ClipAngle("call", t("Call", "通话"), Copy.Offline, null, entry.lengthMs)),
        callSpanId = entry.span.id,
    )

    // Accepts only the "call" rider with camera "call" or "auto"; the session and run ids must
    // match a shown entry.
    private fun known(key: AlbumReadKey): Shown? = shown.value[ClipKey(key.sessionId, key.runId)]
        ?.takeIf { key.riderId == "call" && (key.cameraId == "call" || key.cameraId == "auto") }
}

/** 「正在处理」轮询间隔。 */
internal const val PENDING_POLL_MS = 4000L

internal const val SPAN_PAGES_MAX = 200

/**
 * Duration is set only when both ends are known and end is not before start; when no door handler
 * is installed nothing happens.
 */
internal fun openCallRecording(span: CallSpan, groupId: String, title: String) {
    val duration = if (span.startedAt != null && span.endedAt != null && span.endedAt >= span.startedAt) {
        span.endedAt - span.startedAt
    } else {
        null
    }
    CallRecordingDoor.open?.invoke(CallRunEntry(span, null, title, span.startedAt, duration, null), groupId)
}

// 回拨录像的查找结果 → 对比用的来源。
internal fun callCompareSource(lookup: CallLookup, clips: AlbumClips): CompareRunSource = when (lookup) {
    is CallLookup.Found -> CompareRunSource.Clips(clips)
    // A call too old to replay is unusable for comparison.
    CallLookup.TooOld ->
        CompareRunSource.Not(CompareResolveResult.Unusable(CompareUnusableReason.TOO_OLD))
    // A missing call and a stale lookup both report Unavailable(true).
    CallLookup.Absent, CallLookup.Retry ->
        CompareRunSource.Not(CompareResolveResult.Unavailable(true))
}

// 一条地址能不能交给 Player：只认 https:// 与 file:。
internal fun isPlayableUrl(url: String): Boolean = url.startsWith("https://") || url.startsWith("file:")

/**
 * 一通回拨录像在播放器里的来源：可播的 replay 优先，其次可播的 merged（整支一条），
 * 否则按 offset 排序的前 32 个 part；都没有则 null。
 */
internal fun callPlayable(media: SpanMedia, spanId: String, release: () -> Unit = {}): Playable? {
    // replay 可播就用它，否则退到可播的 merged。
    val replay = media.replay?.takeIf { isPlayableUrl(it.url) && it.durationMs > 0 }
    // Replay wins over merged; either counts only with an https or file URL and a positive
    // duration.
    val local = replay?.let { Triple(it.url, it.durationMs, it.spanOffsets) }
        ?: media.merged?.takeIf { isPlayableUrl(it.url) && it.durationMs > 0 }
            ?.let { Triple(it.url, it.durationMs, it.spanOffsets) }
    // Seek uses this span's offset from the replay or merged offset lists when above zero, else
    // the replay's first picture, else zero; e.g. offset 0 and first picture 1,200 seek to 1,200,
    // clamped to duration minus one.
    if (local != null) {
        val (url, durationMs, offsets) = local
        // 起播位置：本段 offset（>0 才算），否则 replay 的首帧时刻，再否则 0。
        val seekMs = ((offsets + media.merged?.spanOffsets.orEmpty())
            .firstOrNull { it.spanId == spanId }?.offsetMs ?: 0L).takeIf { it > 0L }
            ?: replay?.firstPictureMs
            ?: 0L
        // Durations are multiplied by 1,000 for the playback item; the last argument is the raw
        // offset, which stays 0 even when seek fell back to the first picture.
        return Playable.progressive(
            listOf(PlaybackItem(Uri.parse(url), 1_000L * durationMs, ClipPlaybackSource("call", 0L, 1_000_000L, 1_000L * durationMs))),
            seekMs.coerceIn(0L, durationMs - 1L),
            release,
            replay?.pending == true,
            // 本段在片子上的起点偏移。
            (offsets + media.merged?.spanOffsets.orEmpty())
                .firstOrNull { it.spanId == spanId }?.offsetMs ?: 0L,
        )
    }
    // Fallback path: playable parts in offset order, at most 32.
    val parts = media.parts.filter { isPlayableUrl(it.url) && it.durationMs > 0 }.sortedBy { it.offsetMs }.take(32)
    // No replay, merged copy or playable part means nothing can be played.
    if (parts.isEmpty()) return null
    // Parts play back to back from the start, without a clip source or seek position.
    return Playable.progressive(
        listOf(
            PlaybackItem(Uri.parse(parts[0].url), 1_000L * parts[0].durationMs, null),
        ) + parts.drop(1).map {
            PlaybackItem(Uri.parse(it.url), 1_000L * it.durationMs, null)
        },
        release = release,
    )
}

// 为 parts 建一枚 CallClipSource；parts 为 null 时返回 null。
@Composable
internal fun rememberCallClipSource(parts: CallsParts?): CallClipSource? {
    val scope = rememberCoroutineScope()
    // The application context outlives this composition and is used only for the portrait check.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // 挂起直到生命周期至少 STARTED（即在屏上）。
    val visible = remember(lifecycle) {
        suspend {
            // The lifecycle state flow is read on the main dispatcher; the call returns at once if
            // already started.
            withContext(Dispatchers.Main.immediate) {
                lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
            }
            // Ends with Unit so the lambda matches the suspend () -> Unit parameter.
            Unit
        }
    }
    // 下一帧后清理一次回放缓存；出错只吞掉，不影响其余。
    LaunchedEffect(parts) {
        parts?.let {
            withFrameNanos { }
            runCatching { it.replays.sweepOnce() }
        }
    }
    // A new source is built only when parts changes; its scope ends with this composition.
    return remember(parts) {
        parts?.let { call ->
            CallClipSource(
                call,
                scope,
                CallReplayDownload(call.replays.dir, recording = call.recording),
                call.replays,
                { with(context.resources.displayMetrics) { heightPixels > widthPixels } },
                visible,
            )
        }
    }
}

/**
 * 把录像门接到这枚 source：打开回拨录像时把得到的 key 交给 [open]；离开组合时撤掉。
 */
@Composable
internal fun CallRecordingDoorEffect(source: CallClipSource?, open: (ClipKey) -> Unit) {
    // The door always calls the newest open lambda without restarting the effect.
    val latest by rememberUpdatedState(open)
    DisposableEffect(source) {
        if (source != null) {
            // The door stays empty while there is no source; disposing clears it unconditionally.
            CallRecordingDoor.open = { entry, groupId -> latest(source.show(entry, groupId)) }
        }
        onDispose { CallRecordingDoor.open = null }
    }
}

/**
 * With a percent the line gains it and any positive ETA, e.g. 40 and 125 seconds give "40% · 2:05
 * left"; without a percent a positive queue count replaces the whole line.
 */
internal fun replayProcessingLine(p: OpenProgress.Processing): String {
    var line = t("Processing shared video", "\u5c55\u793a\u89c6\u9891\u5904\u7406\u4e2d")
    val pct = p.percent
    if (pct != null) {
        val eta =
            p.etaSec?.takeIf { it > 0 }
                ?.let { " \u00b7 " + t("{time} left", "\u8fd8\u9700 {time}", "time" to "%d:%02d".format(it / 60, it % 60)) }
                .orEmpty()
        line += " $pct%$eta"
    } else {
        p.queuedAhead?.let {
            if (it > 0) line = t("Waiting in line · {n} ahead", "\u6392\u961f\u4e2d \u00b7 \u524d\u9762\u8fd8\u6709 {n} \u4e2a", "n" to it)
        }
    }
    return line
}

/**
 * 录像处理中就轮询，直到不再 pending 或累计等待达到 [giveUpMs]；返回最后拿到的 media，
 * [current] 返 false 时返回 null。
 * [publish] 喂 overlay 的「正在处理…」行（null 撤行，结束时总会撤）；[current] 返 false 就停。
 */
internal suspend fun awaitPendingReplay(
    first: SpanMedia,
    pollMs: Long,
    awaitVisible: suspend () -> Unit,
    current: () -> Boolean,
    ask: suspend () -> SpanMedia?,
    giveUpMs: Long = 600_000L,
    publish: (OpenProgress?) -> Unit,
): SpanMedia? {
    // Keeps the last media seen, since ask returning null does not erase it.
    var now = first
    // Counts only the poll delays, not time spent waiting to be visible or in ask; with the
    // defaults 4,000 and 600,000 that allows 150 polls.
    var spent = 0L
    try {
        while (now.replayPending) {
            // On timeout the still-pending media is returned if the request is current, so the
            // caller can try what it has.
            if (spent >= giveUpMs) return if (current()) now else null
            val p = now.replayProgress
            // overall is preferred over percent.
            publish(OpenProgress.Processing(percent = p?.overall ?: p?.percent, etaSec = p?.etaSec, queuedAhead = p?.queuedAhead))
            delay(pollMs)
            spent += pollMs
            // 等到在屏上、且仍是当前这一条，再问下一轮。
            awaitVisible()
            // Checked after the wait for visibility, which may take long, and before the next
            // query.
            if (!current()) return null
            now = ask() ?: now
        }
    } finally {
        // Runs on every exit, including cancellation, so the processing line never lingers.
        publish(null)
    }
    // A request that went stale during the final ask still returns null.
    return if (current()) now else null
}
