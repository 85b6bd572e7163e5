/*
 * Formats call-span times and lengths, and draws a span's recording player with a seek bar, a
 * speed button, captions and play controls, plus a consent dialog for recording into an open call.
 * SpanPlayer keeps one CallReplayPlayer per span and follows the host lifecycle. It re-reads the
 * span's media through parts.spans.mediaOf whenever a refresh or a source failure is signalled,
 * then recovers, adopts or reopens the playback plan. Player callbacks bump counters that the
 * composable reads to pick up player state. The transcript is fetched alongside and built into
 * cues aligned to the playback position.
 */
package video.pose.app.ui.calls

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import video.pose.app.calls.CallCaptions
import video.pose.app.calls.CallHistoryItem
import video.pose.app.calls.CallReplay
import video.pose.app.calls.CallSpan
import video.pose.app.calls.CallsParts
import video.pose.app.calls.RecordInCallGate
import video.pose.app.calls.SpanTranscript
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Start and length to show for a span, preferring the span's own times
 *  over the call's. */
internal fun spanTimes(
    span: CallSpan,
    call: CallHistoryItem?,
): SpanTimes {
    // Falls back to the call's createdAt only when it is positive, so a zero or negative value
    // leaves the start null.
    val start =
        span.startedAt
            ?: call?.createdAt?.takeIf { it > 0 }
    // The call's end is used only when the span has no start of its own, so a span start is never
    // paired with the call's end. For example, span start 1000 with no span end gives a null end
    // and a null length.
    val end =
        span.endedAt
            ?: if (span.startedAt == null) call?.endedAt else null
    // Length is null when either end is missing or the end precedes the start. For example, start
    // 1000 and end 4000 give 3000.
    return SpanTimes(start, if (start != null && end != null && end >= start) end - start else null)
}

/**
 * Produces e.g. "Call · <time> · 2:05". The time part and the length part are each dropped when
 * null.
 */
internal fun spanTitle(
    times: SpanTimes,
    timeText: (Long) -> String,
): String =
    t("Call", "通话") +
        (times.startMs?.let { " · ${timeText(it)}" } ?: "") +
        (times.lengthMs?.let { " · ${clockLength(it)}" } ?: "")

internal fun clockLength(ms: Long): String {
    // Truncates to whole seconds and shows negative input as 0:00. For example, 3725000 ms gives
    // 1:02:05 and 65000 ms gives 1:05. Minutes are not zero-padded below one hour.
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) {
        "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    } else {
        "%d:%02d".format(s / 60, s % 60)
    }
}

/** Span length as a clock string, or null when start or end is unknown. */
internal fun spanLength(span: CallSpan): String? = spanTimes(span, null).lengthMs?.let(::clockLength)

/** Status phrase for a span whose archive is not fully playable, or null. */
internal fun spanStatus(span: CallSpan): String? =
    when (span.archiveStatus) {
        "pending", "copying" -> t("Processing", "处理中")
        "failed" -> t("Recording failed", "录制失败")
        "partial" -> t("Partly available", "部分可用")
        else -> null
    }

@Composable
internal fun SpanPlayer(
    parts: CallsParts,
    spanId: String,
) {
    val context = LocalContext.current
    // Bumped whenever the player reports a change; reading it re-reads player state.
    var revision by remember(spanId) { mutableStateOf(0) }
    // Last sampled playback position in ms, which drives both the slider and the caption lookup.
    var pos by remember(spanId) { mutableStateOf(0L) }
    // Becomes true after the first successful media read and stays true for this span.
    var loaded by remember(spanId) { mutableStateOf(false) }
    // Set only when a read returns null before anything has loaded.
    var readMediaFailed by remember(spanId) { mutableStateOf(false) }
    // `refresh` asks for a new media read (at most one per 30 s, see
    // discover); `recoveryRead` is bumped by the player when a source
    // fails, and the next read is handled as a recovery.
    var refresh by remember(spanId) { mutableStateOf(0) }
    var recoveryRead by remember(spanId) { mutableStateOf(0) }
    // The recoveryRead value already consumed; when it differs from recoveryRead, a recovery is
    // outstanding.
    var handledRecovery by remember(spanId) { mutableStateOf(0) }
    // Mirrors whether the host is at least STARTED. Media reads and position polling are skipped
    // while it is false.
    var active by remember(spanId) { mutableStateOf(true) }
    // Elapsed-realtime of the last read start. It is shared by discover and the read effect, so
    // any read restarts the 30 s window.
    var lastRead by remember(spanId) { mutableStateOf<Long?>(null) }
    // Seeks, play, ON_START and the Refresh button all go through this. For example, after a read
    // at 10 s, a call at 25 s is ignored and a call at 41 s bumps refresh.
    fun discover() {
        val now = SystemClock.elapsedRealtime()
        if (lastRead?.let { now - it < 30_000 } == true) return
        lastRead = now
        refresh++
    }
    // One player per span; rebuilt only when the span changes.
    val playback =
        remember(spanId) {
            // Arguments: the primary player, a factory for an additional player, a change callback
            // that bumps revision, and a source-failure callback that requests a recovery read.
            CallReplayPlayer(
                ExoPlayer.Builder(context).build(),
                { ExoPlayer.Builder(context).build() },
                { revision++ },
                { recoveryRead++ },
            )
        }
    // The primary player backs play/pause, speed, video size and both surfaces.
    val player = playback.primary
    // Follow the host lifecycle: the player goes to the background on STOP
    // and back to the foreground on START.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(playback, lifecycle) {
        // Seed from the current state before the first event arrives.
        active = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // If composition starts while stopped, the playback is sent to the background at once,
        // because no STOP event will arrive.
        if (!active) playback.background()
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        active = false
                        playback.background()
                    }

                    Lifecycle.Event.ON_START -> {
                        active = true
                        playback.foreground()
                        // Returning to the foreground may re-read media, subject to the 30 s
                        // throttle.
                        discover()
                    }

                    else -> {}
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Also runs when spanId changes, because playback is a key; this releases the old
            // span's players.
            playback.release()
        }
    }
    // Runs once on entry, then on each refresh or recoveryRead bump. recoveryRead bumps bypass
    // discover's throttle.
    LaunchedEffect(spanId, refresh, recoveryRead) {
        // A read requested while stopped is dropped rather than queued; the discover call on
        // ON_START asks again.
        if (!active) return@LaunchedEffect
        // Mark the read before it suspends.
        lastRead = SystemClock.elapsedRealtime()
        // The comparison happens before the overwrite, so one failure bump is treated as a
        // recovery exactly once.
        val recovering = handledRecovery != recoveryRead
        handledRecovery = recoveryRead
        val answer = parts.spans.mediaOf(spanId)
        coroutineContext.ensureActive()
        // After the suspension, stop if the effect was cancelled by a new key or the host stopped
        // in the meantime.
        if (!active) return@LaunchedEffect
        if (answer == null) {
            // A failed read shows as a failure only before the first successful load; afterwards
            // the current plan keeps playing.
            readMediaFailed = !loaded
            return@LaunchedEffect
        }
        val media = CallReplay.of(answer, spanId)
        val old = playback.plan
        // Counts as the same shape when there is no previous plan.
        val sameShape = old == null || media.sameComposite(old)
        // Recover after a source failure; a healthy player adopts a plan of
        // the same composite; anything else is (re)opened at the current
        // position.
        when {
            // Recovery needs an existing plan. A failure before any plan exists falls through to
            // open.
            recovering && old != null -> playback.recover(media)

            // With the same composite and a player that is neither failed nor degraded, the new
            // plan is adopted. A failed or degraded player with the same composite goes to the
            // reopen branch.
            old != null &&
                !playback.failed &&
                (
                    !sameShape ||
                        !playback.degraded
                ) -> if (sameShape) playback.adopt(media)

            else -> {
                // After the first load, a reopen keeps the current position and play intent; the
                // first open starts at 0 and plays.
                val at = if (loaded) playback.positionMs else 0L
                val play = if (loaded) player.playWhenReady else true
                playback.open(media, at, play)
            }
        }
        loaded = true
        readMediaFailed = false
    }

    val isPlaying = revision.let { player.isPlaying }
    // Combines a failed first read with a failure reported by the player.
    val failed = readMediaFailed || revision.let { playback.failed }
    // While playing in the foreground, poll the position every 200 ms.
    LaunchedEffect(isPlaying, active) {
        // Sampled once even when the loop does not run, so a pause or stop shows the final
        // position.
        pos = playback.positionMs
        while (isPlaying && active) {
            // Sync before sampling the position.
            playback.sync()
            pos = playback.positionMs
            // Bumping revision on each tick also refreshes player-derived values such as follower
            // and the clock offset.
            revision++
            delay(200)
        }
    }
    // Re-sample the position whenever the player reports a change.
    LaunchedEffect(revision) {
        pos = playback.positionMs
    }
    // Zero until a plan exists, which keeps the slider and time row hidden.
    val durationMs = playback.plan?.durationMs ?: 0L
    val follower = revision.let { playback.follower }
    // Show video only when the plan actually carries video.
    val hasVideo =
        loaded &&
            (
                playback.watching ||
                    (playback.plan?.camera?.hasVideo ?: false) ||
                    playback.plan
                        ?.parts
                        ?.any { it.mime.startsWith("video/") } == true
            )
    // The frame size feeds the full-screen decision below.
    val vs = revision.let { player.videoSize }
    val isPortrait =
        LocalConfiguration.current.let {
            it.screenHeightDp > it.screenWidthDp
        }
    // Full screen when CallFullScreen picks it for this frame size and window.
    val portraitFile =
        loaded &&
            !playback.watching &&
            CallFullScreen.replayFull(vs.width, vs.height, isPortrait)
    // Leaving full screen holds for this span.
    var fullClosed by remember(spanId) { mutableStateOf(false) }
    // The full-screen view replaces the inline surfaces. After it is closed, a button remains to
    // reopen it.
    if (portraitFile && !fullClosed) {
        CallReplayFull(
            player,
            isPlaying,
            pos,
            durationMs,
            {
                playback.seek(it)
                pos = playback.positionMs
                discover()
            },
            {
                if (isPlaying) player.pause() else {
                    discover()
                    player.play()
                }
            },
            {
                fullClosed = true
            },
        )
    } else {
        CallReplaySurfaces(
            player,
            follower,
            playback.watching,
            hasVideo,
        )
        if (portraitFile) {
            FullOpenButton({ fullClosed = false })
        }
    }
    if (loaded && durationMs > 0L) {
        // pos is clamped because a sampled position can run past the plan's duration.
        Slider(
            value = pos.toFloat().coerceIn(0f, durationMs.toFloat()),
            onValueChange = {
                playback.seek(it.toLong())
                pos = playback.positionMs
                discover()
            },
            valueRange = 0f..durationMs.toFloat(),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(clockLength(pos) + " / " + clockLength(durationMs), color = Pose.textSecondary)
            // Playback speed cycles through 0.5×, 1×, 1.5× and 2×.
            var speed by remember(spanId) { mutableStateOf(1f) }
            // Cycles by index. For example, 2 is at index 3, and (3 + 1) % 4 = 0 gives 0.5. A
            // value not in the list has index -1, which also gives 0.5.
            TextButton(onClick = {
                val speeds = listOf(0.5f, 1f, 1.5f, 2f)
                speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
                player.setPlaybackSpeed(speed)
                playback.sync()
            }) { Text("${speed}×") }
        }
    }
    // Fetch the transcript until it is settled; re-check when the span list
    // or the hints change.
    var tr by remember(spanId) { mutableStateOf<SpanTranscript?>(null) }
    var readFailed by remember(spanId) { mutableStateOf(false) }
    val spans by parts.spans.spans.collectAsState()
    val hints by parts.spans.hints.collectAsState()
    // Keyed on the span list and the hints, so updates to either trigger a re-check.
    LaunchedEffect(spanId, spans, hints) {
        // Reads when there is no transcript yet, the last read failed, cues are still pending, or
        // the status is "failed".
        if (!(tr != null && !readFailed && !CallCaptions.pending(tr)) || tr?.status == "failed") {
            val read = parts.spans.transcript(spanId, parts.spanTranscriptLang())
            readFailed = read == null
            // A null read keeps the previous transcript and only flags the failure.
            if (read != null) tr = read
        }
    }
    // Captions start on.
    var capsOn by remember { mutableStateOf(true) }
    var showOrig by remember { mutableStateOf(false) }
    // Player clock offset passed to the cue builder, so cues shift with it.
    val off = revision.let { playback.clockOffsetMs }
    val cues =
        remember(tr, durationMs, off) {
            // Without a known duration, existing cues get an open-ended range.
            CallCaptions.build(tr, if (durationMs > 0L) durationMs else if (tr?.cues.isNullOrEmpty()) durationMs else Long.MAX_VALUE / 4, off)
        }
    // The empty state tells generating, unavailable and no speech apart.
    val terminal = CallCaptions.end(tr, readFailed)
    // Only greys the caption text while the transcript is still being generated.
    val loading = capsOn && cues.isEmpty() && terminal == CallCaptions.End.WAITING
    if (capsOn) {
        // May be null between cues, which shows empty text.
        val cue = CallCaptions.at(cues, pos)
        Text(
            text =
                if (cues.isNotEmpty()) {
                    (if (showOrig) cue?.text else cue?.alt ?: cue?.text).orEmpty()
                } else {
                    when (terminal) {
                        CallCaptions.End.WAITING -> t("Generating transcript", "字幕生成中")
                        CallCaptions.End.UNAVAILABLE -> t("Transcript unavailable", "字幕不可用")
                        else -> t("No speech", "无语音")
                    }
                },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 44.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = if (loading) Pose.textSecondary else Pose.textPrimary,
        )
        // Toggle between translated and original captions.
        if (cues.any { it.alt != null }) {
            // Offered only when at least one cue carries alternate text.
            TextButton(
                onClick = {
                    showOrig = !showOrig
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    if (showOrig) t("Show translation", "显示翻译") else t("Show original", "显示原文"),
                    color = Pose.primary,
                )
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BarIcon(
            if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (isPlaying) t("Pause", "暂停") else t("Play", "播放"),
            {
                if (isPlaying) {
                    player.pause()
                } else {
                    // Starting playback may also re-read media, subject to the throttle.
                    discover()
                    player.play()
                }
            },
            tint = Pose.primary,
            enabled = loaded && !failed,
        )
        val content =
            when {
                // Failure takes precedence over the loading message.
                failed -> t("Couldn't load the recording", "无法加载录音")
                !loaded -> t("Loading…", "加载中…")
                else -> t("Call recording", "通话录音")
            }
        Text(content, Modifier.weight(1f), color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
        BarIcon(
            Icons.Rounded.ClosedCaption,
            t("Captions", "字幕"),
            { capsOn = !capsOn },
            tint = if (capsOn) Pose.primary else Pose.textDisabled,
        )
    }
    // Manual re-read of the recording's media.
    TextButton(onClick = { discover() }) {
        // Goes through discover, so a tap within 30 s of any read does nothing.
        Text(t("Refresh", "刷新"))
    }
}

/** Consent dialog for recording into an already-open call, shown while the
 *  gate holds a pending action. */
@Composable
internal fun RecordInCallConfirm(gate: RecordInCallGate) {
    // The dialog is shown while the gate holds a pending action and disappears once it is cleared.
    val pending by gate.pending.collectAsState()
    if (pending == null) return
    // Dismissing the dialog from outside counts as cancel.
    AlertDialog(
        onDismissRequest = { gate.cancel() },
        confirmButton = {
            TextButton(onClick = { gate.confirm() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(t("Record this call", "录制这通通话"))
            }
        },
        dismissButton = {
            TextButton(onClick = { gate.cancel() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(t("Cancel", "取消"))
            }
        },
        title = { Text(t("Record this call?", "录制这通通话？")) },
        text = {
            Text(
                t(
                    "Everyone in this call is told that it is being recorded.",
                    "通话中的每个人都会收到录制通知。",
                ),
            )
        },
    )
}
