package video.pose.app.ui.album

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceoverState
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverInterruption
import video.pose.app.album.VoiceoverKey
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.Caption
import video.pose.app.ui.WatchEntry
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** The time a voice-over command is stamped at: after a camera change with a known choice time, the earlier of
    that time and now; otherwise now. Pure. */
internal fun voiceoverCommandTime(
    nowMs: Long,
    angleChosenAtMs: Long?,
    cameraChanged: Boolean,
): Long =
    if (cameraChanged && angleChosenAtMs != null) minOf(angleChosenAtMs, nowMs) else nowMs

/** The args with the playing voice-over's key in the ninth slot, padded with empty slots. A playing voice-over
    clears any saved watch id. Pure. */
internal fun withVoiceoverArg(args: List<String>, playing: VoiceoverKey?): ArrayList<String> {
    // While a voice-over plays, the watch id is removed so a restore picks the voice-over.
    // Otherwise the args are copied into a new list before the slots below are written.
    val out = if (playing != null) WatchEntry.withWatch(args, null) else ArrayList(args)
    // Pad so the ninth slot exists. For example, three args gain six empty slots; longer lists
    // keep their extra entries.
    while (out.size < 9) out.add("")
    // A null key writes an empty string, which clears a key left in the ninth slot from before.
    out[8] = playing?.arg().orEmpty()
    return out
}

/** The voice-over key restored from the ninth slot, unless the args carry a watch id. Pure. */
internal fun restoredVoiceover(args: List<String>?): VoiceoverKey? =
    if (WatchEntry.watchId(args) == null) VoiceoverKey.parse(args?.getOrNull(8)) else null

/** The menu speed, in thousandths, closest to the given playback speed. Pure. */
internal fun voiceoverSpeedK(speed: Float): Int =
    listOf(250, 500, 1000, 2000).minBy { abs(it - speed * 1000f) }

/** Converts the viewport into a recorded view event: the scale and the pan along each axis in thousandths. Pure. */
internal fun viewportEvent(
    t: Long, viewport: PlaybackViewport, width: Float, height: Float,
    canvasWidth: Float, canvasHeight: Float,
): VoiceoverEvent.View {
    // Clamp before computing the limits, so the pan fractions match the scale that is stored.
    val scale = viewport.scale.coerceIn(1f, 6f)
    val limitX = panLimit(width, canvasWidth, scale)
    val limitY = panLimit(height, canvasHeight, scale)
    // Scale is kept in thousandths, so 2.5 is stored as 2500. The second clamp keeps the truncated
    // value inside 1000..6000. Each pan axis becomes a fraction of its limit; for example, x = 30
    // with a limit of 60 gives 500.
    return VoiceoverEvent.View(
    t, (scale * 1000).toInt().coerceIn(1000, 6000),
    xK = viewportFrac(viewport.x, limitX), yK = viewportFrac(viewport.y, limitY))
}

/** One pan axis as a fraction of its limit in thousandths; an axis with no room to pan is centred. Pure. */
private fun viewportFrac(v: Float, limit: Float): Int =
    if (limit <= 0f) 0 else (v / limit * 1000).toInt().coerceIn(-1000, 1000)

/** Logs the viewport's current state into the recording, if there is one. */
internal fun VoiceoverSession.Recording?.recordTakeView(
    viewport: PlaybackViewport, fitWidth: Float, fitHeight: Float,
    canvasWidth: Float, canvasHeight: Float, force: Boolean = false,
) {
    // With no recording this does nothing. The event time is the timestamp that log supplies.
    this?.log { timeline, now ->
        timeline.view(viewportEvent(now, viewport, fitWidth, fitHeight, canvasWidth, canvasHeight), force)
    }
}

/** Converts a recorded view event back into a viewport; a view that is not zoomed in gives the default
    viewport. Pure. */
internal fun viewportOf(
    view: VoiceoverEvent.View,
    width: Float,
    height: Float,
    canvasWidth: Float,
    canvasHeight: Float,
): PlaybackViewport {
    // Pan is stored as a fraction of the limit at this scale. For example, xK 500 with a limit of
    // 60 gives x = 30.
    val scale = view.scaleK / 1000f
    // A scale of 1 or less drops any pan, so an unzoomed view always restores to the centred
    // default.
    if (scale <= 1f) return PlaybackViewport()
    return PlaybackViewport(
        scale = scale,
        x = view.xK / 1000f * panLimit(width, canvasWidth, scale),
        y = view.yK / 1000f * panLimit(height, canvasHeight, scale),
    )
}

/** The message for why a voice-over stopped; none when it stopped to follow. Pure. */
internal fun voiceoverInterruptionText(reason: VoiceoverInterruption): String? = when (reason) {
    VoiceoverInterruption.CAPTURE ->
        t("Stopped: recording started", "已中断：开始录像")
    VoiceoverInterruption.CAP -> t("Stopped: 15 min limit", "已中断：到 15 分钟")
    VoiceoverInterruption.BACKGROUND -> t("Stopped: app left", "已中断：离开了应用")
    VoiceoverInterruption.STORAGE -> t("Stopped: low storage", "已中断：存储空间不足")
    // Following is not an interruption the user needs told about, so no message is shown.
    VoiceoverInterruption.FOLLOWING -> null
}

/** The voice-overs to show as chips: drafts from other devices and the just-discarded voice-over are hidden.
    Pure. */
internal fun shownVoiceoverChips(rows: List<RunVoiceover>, selfDevice: String, discardedRef: String?): List<RunVoiceover> =
    rows.filter { !(it.creator != selfDevice && it.state == RunVoiceoverState.DRAFT) && it.key.id != discardedRef }

/** A voice-over chip's text: 🎙, the name, the duration when playable, the state, and 📷 when it has a face.
    Without a name only the first detail follows the glyph. Pure. */
internal fun voiceoverChipText(name: String, voiceover: RunVoiceover, downloading: Boolean): String {
    val state = when (voiceover.chip) {
        null -> null
        RunVoiceover.Chip.PROCESSING -> t("Processing", "处理中")
        RunVoiceover.Chip.SYNCING -> t("Syncing", "待同步")
        RunVoiceover.Chip.NOT_SHARED -> t("Not shared", "未能共享")
        RunVoiceover.Chip.COULD_NOT_SAVE -> t("Could not save", "未能保存")
        // A pending download shows a label only while it is downloading; otherwise the chip has no
        // state.
        RunVoiceover.Chip.DOWNLOAD -> if (downloading) t("Downloading", "下载中") else null
    }
    // The duration is shown only for a playable voice-over, and a null state is dropped. Either
    // part may be missing, so the list may be empty.
    val detail = listOfNotNull(if (voiceover.playable) formatMediaTime(voiceover.durationMs) else null, state)
    // Without a name, the first detail follows the glyph after a space and the rest follow after "
    // · ". Details A and B give "🎙 A · B", and the face glyph is left out. With a name, every part
    // is joined by " · ", as in "🎙 name · A · B · 📷".
    return if (name.isEmpty()) {
        (listOf("🎙") + detail.take(1)).joinToString(" ") + detail.drop(1).joinToString("") { " · $it" }
    } else {
        (listOf("🎙 $name") + detail +
            listOfNotNull(if (voiceover.face != null) "📷" else null)).joinToString(" · ")
    }
}

/** The label while recording, with the elapsed time. Pure. */
internal fun voiceoverRecordingText(elapsedMs: Long): String =
    t("Recording", "讲解中") + " · " + formatMediaTime(elapsedMs)

/** A horizontally scrolling row of voice-over chips, each a label with an optional content description.
    A tap plays the voice-over, a long press opens its menu. */
@Composable
fun VoiceoverChips(
    chips: List<Triple<RunVoiceover, String, String>>,
    enabled: Boolean,
    onPlay: (RunVoiceover) -> Unit,
    onMore: (RunVoiceover) -> Unit,
    modifier: Modifier = Modifier,
    chipMax: Dp = Dp.Infinity,
) {
    // An empty list draws nothing, not even an empty scrolling row.
    if (chips.isEmpty()) return
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip gets a 48dp touch target around its smaller visible disc.
        chips.forEach { (rv, name, desc) ->
            Box(
                modifier = Modifier
                    .widthIn(max = chipMax).heightIn(min = 48.dp).clip(CircleShape)
                    .combinedClickable(enabled = enabled, onLongClick = { onMore(rv) }, onClick = { onPlay(rv) }),
                contentAlignment = Alignment.Center,
            ) {
                // The visible disc has a 32dp minimum height inside the 48dp touch target, so taps
                // near it still land on the chip.
                Box(
                    Modifier.viewingDisc().heightIn(min = 32.dp)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When the description differs from the label, it replaces the text's
                    // semantics so the description is what gets announced. Otherwise the text is
                    // read as it is.
                    Text(
                        name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium, color = Pose.onVideo,
                        modifier = if (desc != name) Modifier.clearAndSetSemantics { contentDescription = desc } else Modifier,
                    )
                }
            }
        }
    }
}

/** The playback strip for the active voice-over: a header row with the title, the optional face layout menu and
    Done, then a row with play/pause, the seek bar and the time. */
@Composable
fun VoiceoverPlayStrip(
    name: String, positionMs: Long, durationMs: Long,
    playing: Boolean, enabled: Boolean,
    onPlay: () -> Unit, onSeek: (Long) -> Unit, onExit: () -> Unit,
    /** The face layout of the active voice-over; null hides the face layout menu. */
    faceLayout: String? = null,
    onFaceLayout: (String) -> Unit = {},
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("Voice-over", "讲解") + " · " + name, Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall, color = Pose.textPrimary,
            )
            // The face layout menu appears only when a layout is given.
            faceLayout?.let { FaceLayoutMenu(it, onFaceLayout) }
            TextButton(onClick = onExit, Modifier.heightIn(min = 48.dp), content = { Text(t("Done", "完成")) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
        ReviewIcon(
            if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (playing) t("Pause", "暂停") else t("Play", "播放"), enabled, onClick = onPlay,
        )
        // The range is at least 0..1 so a zero or negative duration never gives an empty slider
        // range. The position is clamped into that range, so a duration of 0 shows the thumb at 0.
        // A seek reports the value truncated to whole milliseconds.
        Slider(
            value = positionMs.coerceIn(0, durationMs.coerceAtLeast(1L)).toFloat(),
            onValueChange = { onSeek(it.toLong()) },
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            enabled = enabled,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            colors = SliderDefaults.colors(inactiveTrackColor = Pose.outline),
        )
        }
        Text(
            "${formatMediaTime(positionMs)} / ${formatMediaTime(durationMs)}",
            style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary,
        )
    }
}

/** The sheet shown after a voice-over is saved, with its duration and Play and Delete actions. */
@Composable
fun VoiceoverDoneSheet(
    durationMs: Long,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissal always calls the newest callback without recreating the request lambda.
    val dismiss by rememberUpdatedState(onDismiss)
    // Unlike the voice-over sheet, this one has no busy state and can always be dismissed.
    ModalBottomSheet(onDismissRequest = { dismiss() }, containerColor = Pose.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Pose.gutter)
                .navigationBarsPadding().padding(bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t("Voice-over saved", "讲解已保存") + " · " + formatMediaTime(durationMs),
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
            )
            Row(Modifier.padding(top = 8.dp)) {
                TextButton(
                    onClick = onPlay,
                    Modifier.heightIn(min = 48.dp),
                    content = { Text(t("Play", "播放")) },
                )
                TextButton(
                    onClick = onDelete,
                    Modifier.heightIn(min = 48.dp),
                    content = { Text(t("Delete", "删除")) },
                )
            }
        }
    }
}

/** A sheet for one voice-over with an optional Delete; it cannot be dismissed while busy. */
@Composable
fun VoiceoverSheet(
    title: String,
    canDelete: Boolean,
    busy: Boolean,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissal always calls the newest callback without recreating the request lambda.
    val dismiss by rememberUpdatedState(onDismiss)
    // While busy, swipe or outside-tap dismissal is ignored and Delete is disabled, so the sheet
    // stays until the work ends.
    ModalBottomSheet(onDismissRequest = { if (!busy) dismiss() }, containerColor = Pose.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Pose.gutter)
                .navigationBarsPadding().padding(bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            if (canDelete) {
                TextButton(
                    onClick = onDelete,
                    Modifier.heightIn(min = 56.dp).padding(top = 8.dp),
                    enabled = !busy,
                    content = { Text(t("Delete", "删除")) },
                )
                Caption(
                    t("To change it, delete it and record again.", "要修改，请删除后重新录制。"),
                )
            }
        }
    }
}
