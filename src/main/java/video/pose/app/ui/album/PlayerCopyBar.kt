package video.pose.app.ui.album

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.OpenProgress
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.ReplayPicture
import video.pose.app.ui.formatBytes
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.core.media.IndexedPlaybackSelection

/** The player's back arrow. */
const val PlayerBackArrowTag = "playerBackArrow"

/** The copy bar shown while the original is not yet in the player. */
const val PlayerCopyBarTag = "playerCopyBar"

/** The page that plays the online stream while the copy downloads. */
const val PlayerOnlineTag = "playerOnline"

/** The copy's progress as the player shows it; null when there is no copy to wait on. */
fun playerCopyProgress(copy: Copy): ClipMark.Downloading? =
    when (copy) {
        is Copy.Downloading -> ClipMark.Downloading(copy.doneParts, copy.totalParts, copy.bytesPerSecond)
        // A copy not yet asked for reads as a bar with no known size, so the page holds on an
        // indeterminate bar rather than showing it as unavailable.
        Copy.None -> ClipMark.Downloading(0, null)
        else -> null
    }

/** Every part in hand but no video yet: the phone is assembling, not copying. */
private fun finalising(p: ClipMark.Downloading): Boolean {
    // A null or zero total never counts as finalising; otherwise an unsized copy at 0 of 0 would
    // read as Processing.
    val total = p.totalParts?.takeIf { it > 0 } ?: return false
    // More parts than the total also counts as finalising, e.g. 11 of 10.
    return p.doneParts >= total
}

/** What the hold says while a copy runs: the given caption (or the mark's own), or `Processing`
 *  once every part is in hand. */
private fun copyProgressText(p: ClipMark.Downloading, text: String?): String =
    if (finalising(p)) t("Processing", "处理中") else text ?: downloadMarkText(p)

/**
 * The copy-progress line shared by every hold: a determinate bar for done/total when the size is
 * known, and an indeterminate one while no size is known yet (`totalParts` is null/0) or once
 * finalising begins.
 */
@Composable
private fun CopyProgressBar(p: ClipMark.Downloading, modifier: Modifier) {
    val total = p.totalParts?.takeIf { it > 0 }
    if (total == null || finalising(p)) {
        LinearProgressIndicator(modifier = modifier)
    } else {
        // Clamped so an overshoot such as 12 of 10 fills the bar rather than passing its end.
        LinearProgressIndicator(
            progress = { (p.doneParts.toFloat() / total).coerceIn(0f, 1f) },
            modifier = modifier,
        )
    }
}

/**
 * The held page shown while playback waits on the copy: its progress, a message when it cannot
 * go on, a retry when one is offered, and a back arrow at the top.
 */
@Composable
fun DownloadGateContent(
    progress: ClipMark.Downloading?,
    downloadText: String?,
    processing: OpenProgress.Processing?,
    failed: Boolean,
    noSpaceBytes: Long?,
    preparing: Boolean,
    offlineUnavailable: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = progress
    // Unavailable only when there is nothing at all to show: no progress, no caption, no
    // processing and no preparing.
    val unavailable = p == null && downloadText == null && processing == null && !preparing
    // Order matters: a space refusal outranks a failure, which outranks unavailable.
    val line =
        when {
            noSpaceBytes != null ->
                t(
                    "Not enough space to download this recording ({size} needed)",
                    "空间不足，无法下载这段录像（需要 {size}）",
                    "size" to formatBytes(noSpaceBytes),
                )
            failed -> t("Could not download the original.", "无法下载原片。")
            unavailable -> t("Video unavailable", "视频暂不可用")
            else -> null
        }
    // A retry is also offered while preparing if neither progress nor processing has arrived.
    val showRetry = failed || unavailable || noSpaceBytes != null || (preparing && p == null && processing == null)
    val retryLabel =
        if (offlineUnavailable) {
            t("Retry when online", "联网后重试")
        } else {
            t("Retry", "重试")
        }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val lineModifier = Modifier.padding(top = 12.dp).width(160.dp)
            // Processing outranks preparing, which outranks copy progress; with none of them only
            // the message and retry remain.
            when {
                // The phone is assembling its own stream: its percentage when known, else an
                // indeterminate bar.
                processing != null -> {
                    Text(
                        text = replayProcessingLine(processing),
                        color = Pose.textPrimary,
                    )
                    val percent = processing.percent
                    if (percent != null) {
                        LinearProgressIndicator(
                            progress = { percent / 100f },
                            modifier = lineModifier,
                        )
                    } else {
                        LinearProgressIndicator(modifier = lineModifier)
                    }
                }
                preparing -> {
                    Text(
                        text = t("Preparing", "准备中"),
                        color = Pose.textPrimary,
                    )
                    LinearProgressIndicator(modifier = lineModifier)
                }
                p != null -> {
                    Text(
                        text = copyProgressText(p, downloadText),
                        color = Pose.textPrimary,
                    )
                    CopyProgressBar(p, lineModifier)
                }
            }
            if (line != null) {
                Text(
                    text = line,
                    modifier = Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp),
                    color = Pose.textPrimary,
                    textAlign = TextAlign.Center,
                )
            }
            if (showRetry) {
                TextButton(onClick = onRetry) { Text(retryLabel) }
            }
        }
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart).padding(4.dp).testTag(PlayerBackArrowTag),
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back to Albums", "返回相册"))
        }
    }
}

/**
 * Always has progress, so the page never reads as unavailable here; the caption is always the
 * mark's own.
 */
@Composable
fun PlayerCopyBar(
    progress: ClipMark.Downloading,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
    failed: Boolean = false,
    /** The space a refused download needs. Shown on its own as
       *  `Not enough space to download this recording (<size> needed)`; null for every other hold. */
    noSpaceBytes: Long? = null,
    /** A fetch has been requested but no progress has arrived yet. Shown as a bare `Preparing`. */
    preparing: Boolean = false,
    /** The recording cannot be fetched while offline: the retry reads `Retry when online`. */
    offlineUnavailable: Boolean = false,
    /** The handset is assembling its own stream. Null when no such track is being waited on. */
    processing: OpenProgress.Processing? = null,
) {
    DownloadGateContent(
        progress = progress,
        downloadText = downloadMarkText(progress),
        processing = processing,
        failed = failed,
        noSpaceBytes = noSpaceBytes,
        preparing = preparing,
        offlineUnavailable = offlineUnavailable,
        onBack = onBack,
        onRetry = onRetry,
        modifier = Modifier.testTag(PlayerCopyBarTag),
    )
}

/**
 * Where playback stands inside the whole recording, in milliseconds. Within the first segment it
 * is the playhead counted from the pane's start; otherwise the view's own position.
 */
fun onlineRunWideMs(replay: RiderReplay): Long? {
    val pane = replay.delayPane()
    val start = pane.startS()
    val playhead = pane.playheadS()
    val segment = pane.segment()
    // A null segment counts as the first. For example, a start of 10.0 s and a playhead of 12.5 s
    // give 2500 ms; a playhead before the start gives 0.
    if ((segment ?: 0) == 0 && start != null && playhead != null) {
        return ((playhead - start) * 1000).toLong().coerceAtLeast(0L)
    }
    // Null when the view reports no position.
    return replay.view.value.positionSeconds?.times(1000)
}

/** Outcomes that end the online page: the stopped page takes its place. */
private val onlineStopped =
    setOf(
        RiderReplay.Outcome.UNAVAILABLE,
        RiderReplay.Outcome.TIMING_UNTRUSTED,
        RiderReplay.Outcome.CANNOT_BE_SHOWN,
        RiderReplay.Outcome.PAIRING_ENDED,
        RiderReplay.Outcome.AUTHORITY_CHANGED,
        RiderReplay.Outcome.PLAYER_ERROR,
    )

/**
 * Plays the online stream while the copy downloads, with the copy's progress over the picture.
 * It owns the [RiderReplay] session for that span and releases it exactly once, when the page
 * leaves composition or when the handover releases it first.
 */
@Composable
fun OnlineWhileDownloading(
    stream: OnlineStream,
    readKey: AlbumReadKey,
    progress: ClipMark.Downloading?,
    handover: OnlineHandover,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    /** What takes the page's place once nothing is left to show; by default the copy bar. */
    stopped: @Composable () -> Unit = {
        if (progress != null) PlayerCopyBar(progress, onBack, onRetry)
    },
    /** Told whether the stream played (a frame rendered) or stopped. */
    settled: (Boolean) -> Unit = {},
) {
    // A session that cannot start is a stopped page, not a page drawn over nothing.
    val replay = remember(stream, readKey) { runCatching { stream.replay() }.getOrNull() }
    // Keyed on the read so a new key starts out available again.
    val unavailable = remember(readKey) { mutableStateOf(false) }
    if (replay == null) {
        // Reported once per read key; stopped takes the page's place.
        LaunchedEffect(readKey) { settled(false) }
        stopped()
        return
    }
    // The session closes exactly once, however the page leaves composition; the handover keeps
    // the playhead for the key.
    val released = remember(replay) { AtomicBoolean(false) }
    // The release is published on the handover so the handover can end the session before
    // disposal; compareAndSet lets whichever runs first do the work.
    DisposableEffect(replay) {
        val release: () -> Unit = {
            if (released.compareAndSet(false, true)) {
                // The playhead is read before the surface is detached and the session closed; if
                // the read fails, null is kept for the key.
                val playhead = runCatching { stream.playhead(replay) }.getOrNull()
                handover.keep(readKey, playhead)
                replay.attachSurface(null)
                replay.close()
            }
        }
        handover.release = release
        onDispose { release() }
    }
    // A read the stream cannot select, or a selection that fails, marks the page unavailable;
    // nothing is retried here.
    LaunchedEffect(replay, readKey) {
        val selection: IndexedPlaybackSelection? =
            try {
                stream.selection(readKey)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        // The session may have been released while the selection was awaited; a released session
        // is never started.
        if (released.get()) return@LaunchedEffect
        if (selection == null) unavailable.value = true else replay.start(selection)
    }
    val view by replay.view.collectAsStateWithLifecycle()
    val gone = unavailable.value || view.outcome in onlineStopped
    // No frame, no report: a page that never drew cannot vouch for the read it came from.
    val answer = onlineSettled(gone, view.renderedAtMs)
    // Keyed on the answer, so settled runs once for each distinct answer per session and never for
    // null.
    LaunchedEffect(replay, answer) {
        if (answer != null) settled(answer)
    }
    if (gone) {
        stopped()
        return
    }
    Box(Modifier.fillMaxSize().testTag(PlayerOnlineTag)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Fits the view's aspect inside the available width and height in dp.
            val (width, height) = RiderReplay.box(maxWidth.value, view.aspect, maxHeight.value)
            // Drawn only once the view reports a picture.
            if (view.pictureShown) {
                ReplayPicture(
                    replay,
                    view.picture,
                    Modifier.size(width.dp, height.dp),
                )
            }
        }
        if (progress != null) {
            Column(
                Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Pose.videoChip)
                    // The chip sits over varying picture, so its edge carries its boundary.
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CopyProgressBar(progress, Modifier.width(160.dp).align(Alignment.CenterHorizontally))
                Text(
                    text = copyProgressText(progress, null),
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp),
                    color = Pose.onVideo,
                )
            }
        }
        // Drawn last so the arrow sits above both the picture and the progress chip.
        PlayerTopBack(onBack, Modifier.align(Alignment.TopStart))
    }
}

/**
 * The back arrow over video: a rounded chip in the video-chip colour with the video-chip edge,
 * so the icon keeps a boundary on any picture.
 */
@Composable
fun PlayerTopBack(onBack: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onBack,
        modifier = modifier.padding(4.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(20.dp))
            .testTag(PlayerBackArrowTag),
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, t("Back to Albums", "返回相册"), tint = Pose.onVideo)
    }
}

/** The key the cloud page was opened on, while it is still the one shown; null otherwise. */
fun cloudPageKey(
    fallback: AlbumReadKey?,
    shown: AlbumReadKey?,
): AlbumReadKey? = fallback.takeIf { it != null && it == shown }

/**
 * What one play attempt tells its siblings: false once the page is gone, true once a frame
 * rendered, null while neither is known.
 */
fun onlineSettled(
    gone: Boolean,
    renderedAtMs: Long?,
): Boolean? =
    when {
        // Gone outranks a rendered frame: a page that drew and then stopped reports false.
        gone -> false
        renderedAtMs == null -> null
        else -> true
    }

/**
 * Whether playback streams from the server: online, the recording is uploaded, and the answer is
 * an unavailable one that the cloud holds.
 */
fun streamsFromServer(
    answer: AlbumPlaybackAnswer,
    notUploaded: Boolean,
    online: Boolean,
): Boolean =
    when {
        // Offline or not uploaded never streams, whatever the answer says.
        !online || notUploaded -> false
        // Only an unavailable answer that the cloud holds streams; every other answer plays
        // locally.
        answer is AlbumPlaybackAnswer.Unavailable -> answer.cloud
        else -> false
    }

/**
 * The cloud page as it renders inside the player: it plays the online stream, and once the stream
 * stops only the back arrow is left. A page that never drew a frame calls [onGone].
 */
@Composable
fun PlayerCloudPage(
    online: OnlineStream,
    readKey: AlbumReadKey,
    copy: Copy,
    admitted: Boolean,
    handover: OnlineHandover,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onGone: () -> Unit,
) {
    // Not admitted: nothing plays, only the back arrow is shown.
    if (!admitted) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            PlayerTopBack(onBack, Modifier.align(Alignment.TopStart))
        }
        return
    }
    val downloading = playerCopyProgress(copy)
    // A fresh session per handover generation.
    androidx.compose.runtime.key(handover.generation) {
        OnlineWhileDownloading(
            stream = online,
            readKey = readKey,
            progress = downloading,
            handover = handover,
            onBack = onBack,
            onRetry = onRetry,
            // Nothing more can be held here: only the back arrow stays.
            stopped = {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    PlayerTopBack(onBack, Modifier.align(Alignment.TopStart))
                }
            },
            // A page that drew no frame is gone; logging is best-effort.
            settled = { shown ->
                runCatching {
                    Log.i(
                        "PoseWatch",
                        "event=play fallback cloud result=" + if (shown) "playing" else "unavailable",
                    )
                }
                if (!shown) onGone()
            },
        )
    }
}

/**
 * The player's page while the copy is not in hand: it plays the online stream over the copy's
 * progress when it can, otherwise it holds on the copy bar.
 */
@Composable
fun PlayerCopyPage(
    online: OnlineStream?,
    onlineKey: AlbumReadKey?,
    admitted: Boolean,
    copy: Copy,
    handover: OnlineHandover,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    openProgress: OpenProgress? = null,
    /** The space a refused download needs; shown as
       *  `Not enough space to download this recording (<size> needed)`. Null otherwise. */
    noSpaceBytes: Long? = null,
    /** A fetch is in flight but no progress has arrived. Shown as a bare `Preparing`. */
    preparing: Boolean = false,
    /** The recording cannot be fetched while offline: the retry reads `Retry when online`. */
    offlineUnavailable: Boolean = false,
) {
    // A foreground download's percent becomes done parts out of 100.
    val openDownloading = openProgress as? OpenProgress.Downloading
    val progress: ClipMark.Downloading? =
        when {
            // A foreground download outranks the copy's own progress; for example, 37% becomes 37
            // done parts of 100.
            openDownloading != null -> ClipMark.Downloading(openDownloading.percent, 100)
            else -> playerCopyProgress(copy)
        }
    val processing = openProgress as? OpenProgress.Processing
    val downloadText =
        when {
            openDownloading != null ->
                t("Downloading {pct}%", "下载中 {pct}%", "pct" to openDownloading.percent)
            // Otherwise the caption is the mark's own, and null when there is no copy to wait on.
            progress != null -> downloadMarkText(progress)
            else -> null
        }
    // Only an unavailable copy counts as failed.
    val failed = copy is Copy.Unavailable
    // The online stream plays while the copy downloads, as long as there is a stream, an admitted
    // key and a copy in progress that is not being processed; otherwise the copy bar holds.
    if (online != null && onlineKey != null && admitted && progress != null && processing == null) {
        androidx.compose.runtime.key(handover.generation) {
            OnlineWhileDownloading(online, onlineKey, progress, handover, onBack, onRetry)
        }
    } else {
        DownloadGateContent(
            progress = progress,
            downloadText = downloadText,
            processing = processing,
            failed = failed,
            noSpaceBytes = noSpaceBytes,
            preparing = preparing,
            offlineUnavailable = offlineUnavailable,
            onBack = onBack,
            onRetry = onRetry,
            modifier = Modifier.testTag(PlayerCopyBarTag),
        )
    }
}

/**
 * Registers the player's watch on `(key, camera)` while this composition stays and lets go when it
 * leaves, starts the download of a copy not yet asked for, and keeps one [OnlineHandover] across
 * recompositions.
 */
@Composable
fun rememberCopyWatch(
    source: AlbumClips,
    key: ClipKey,
    camera: String,
    copy: Copy,
): OnlineHandover {
    DisposableEffect(source, key, camera) {
        // An empty camera is passed as null.
        source.watching(key, camera.takeIf { it.isNotEmpty() })
        // Stops watching by key alone, whatever camera was passed.
        onDispose { source.watching(key, null) }
    }
    // A None copy opened in the player is downloaded from the named camera.
    val none = copy is Copy.None
    // Keyed on whether the copy is None, so leaving None and coming back asks for the download
    // again.
    LaunchedEffect(source, key, camera, none) {
        // Without a camera name there is nowhere to download from, so nothing is asked for.
        if (none && camera.isNotEmpty()) source.download(key, camera)
    }
    // Remembered with no keys: the same handover lives for the whole composition even when the key
    // or camera changes.
    return remember { OnlineHandover() }
}
