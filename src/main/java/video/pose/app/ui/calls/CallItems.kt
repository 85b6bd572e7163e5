/*
 * Renders call entries of the timeline. CallItem picks a body composable from the card's
 * CallLevel, and CallFoldRow draws a collapsible group whose open state lives in the file-level
 * openFolds map. Each non-live body is wrapped in CallDeleteMenu, which hands the body an onLong
 * callback that opens a dropdown of quote, select and delete actions read from
 * LocalCallEntryActions. Text comes from t, which is given an English template, a Chinese template
 * and {placeholder} pairs, and times are formatted by clock. The recording body keeps a chosen
 * segment index and a playing flag keyed by callId, and it mounts SpanPlayer only when
 * LocalCallsParts provides a value.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import video.pose.app.calls.CallLevel
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import video.pose.app.calls.HistorySpan
import video.pose.app.calls.RecordingResult

// The call list's labels, status helpers, and the composable that draws one call row.
@Composable
fun CallItem(card: CallTimelineEntry.Card, model: CallsUiModel?) {
    // Timeline reader item.
    Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // The avatar shows the starter's first letter, and the column beside it takes the
        // remaining width through weight.
        CallAvatar(name = card.starter)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Meta line: starter · clock.
            Text("${card.starter} · ${clock(card.at)}",
                style = MaterialTheme.typography.labelSmall, color = Pose.textSecondary, maxLines = 1)
            // LIVE rows get no delete menu, so a live call has no long-press actions. The other
            // three levels each wrap their body in CallDeleteMenu for this one call id and pass
            // the menu's opener to the body.
            when (card.level) {
                CallLevel.LIVE -> CallLiveBody(card, model)
                CallLevel.L3_RECORDING -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallRecordingBody(card, onLong) }
                CallLevel.L2_TRANSCRIPT -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallTranscriptBody(card, onLong) }
                CallLevel.L1_PLAIN -> CallDeleteMenu(listOf(card.callId)) { onLong -> CallPlainBody(card, onLong) }
            }
        }
    }
}

/**
 * Kept at file level, so it is shared by every row and FoldLines, and outlives any one composition.
 */
internal val openFolds = mutableStateMapOf<String, Boolean>()

/**
 * Formats epoch milliseconds as a short time of day in the default locale and time zone. The date
 * is dropped, so calls on different days can show the same clock text.
 */
internal fun clock(ms: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))

/**
 * The templates use {kind} and {n}, which are filled from the pairs given. For example, a
 * 12-minute video card reads "Video call · 12 min" with the English template.
 */
fun callTitle(card: CallTimelineEntry.Card): String = t("{kind} · {n} min", "{kind} · {n} 分钟",
    "kind" to callKind(card.video), "n" to card.minutes
)

fun callKind(video: Boolean): String =
    if (video) t("Video call", "视频通话") else t("Voice call", "语音通话")

/**
 * The checks run in order and the first hit wins, so processing outranks a pending transcript,
 * which outranks a partial archive. For example, one span that is processing plus another with a
 * pending transcript gives "Processing". A card with no ended data or no spans gets null, and
 * callers then add no suffix.
 */
fun callStatus(card: CallTimelineEntry.Card): String? = when {
    card.ended?.spans.orEmpty().any { it.processing } ->
        t("Processing", "处理中")
    card.ended?.spans.orEmpty().any { it.transcript?.status == "pending" } ->
        t("Transcribing", "字幕生成中")
    card.ended?.spans.orEmpty().any { it.archiveStatus == "partial" } ->
        t("Partly available", "部分可用")
    else -> null
}

// Only calls that have ended and are no longer live can be deleted.
fun CallTimelineEntry.deletableCallIds(): List<String> = when (this) {
    is CallTimelineEntry.Card -> {
        // Both conditions are needed: a card that still carries live data is excluded even when
        // ended is also set.
        if (live == null && ended != null) listOf(callId) else emptyList()
    }
    is CallTimelineEntry.Fold -> {
        // Keeps only the fold members that pass the same test as a single card. A fold that mixes
        // live and ended calls yields just the ended ids, and the result can be an empty list.
        calls.filter { call -> call.live == null && call.ended != null }.map(CallTimelineEntry.Card::callId)
    }
}

@Composable
fun CallDeleteMenu(callId: String, content: @Composable (() -> Unit) -> Unit) {
    // Single-id overload that forwards to the list version.
    CallDeleteMenu(listOf(callId), content)
}

@Composable
fun CallDeleteMenu(callIds: List<String>, content: @Composable (() -> Unit) -> Unit) {
    // This is null when no provider is installed, and then the menu can never open.
    val actions = LocalCallEntryActions.current
    // Keyed on callIds so the open state resets whenever the row's id list changes, compared by
    // equality.
    var expanded by remember(callIds) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Opening is refused when there are no actions or no ids, so a fold with nothing deletable
        // makes the long press a no-op.
        fun openMenu() {
            if (actions != null && callIds.isNotEmpty()) expanded = true
        }
        // The content receives the opener and decides which gesture calls it. Every body in this
        // file wires it to onLongClick.
        content({ openMenu() })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Quote is offered only for exactly one id, and only when the provider supplies it.
            actions?.quote?.takeIf { callIds.size == 1 }?.let { quote ->
                DropdownMenuItem(text = { Text(t("Quote into prompt", "引用入 Prompt")) }, onClick = {
                    expanded = false
                    quote(callIds.first())
                })
            }
            // Select appears whenever the provider supplies it, for any number of ids.
            actions?.select?.let { select ->
                DropdownMenuItem(text = { Text(t("Select calls", "选择通话")) }, onClick = {
                    expanded = false
                    select(callIds)
                })
            }
            // Delete is always listed. Every item closes the menu before it runs its action.
            DropdownMenuItem(text = { Text(t("Delete", "删除")) }, onClick = {
                expanded = false
                actions?.delete?.invoke(callIds)
            })
        }
    }
}

/**
 * DONE maps to null, meaning no notice is shown; each other result maps to a message.
 */
fun callRecordingNotice(result: RecordingResult): String? = when (result) {
    RecordingResult.DONE -> null
    RecordingResult.LIVE -> t("Call is still live", "通话还在进行")
    RecordingResult.OFFLINE -> t("Can't reach the server. Check your connection and try again.", "无法连接服务器，请检查网络后重试。")
    RecordingResult.FAILED -> t("Couldn't finish. Try again.", "未能完成，请重试。")
}

@Composable
private fun CallAvatar(name: String) {
    // A 32dp circle in the primary tint with the letter centred.
    Box(
        modifier = Modifier.size(32.dp).clip(CircleShape).background(Pose.primaryTint),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) on an empty name gives an empty string, so the circle then shows no letter.
        Text(
            name.take(1).uppercase(),
            style = MaterialTheme.typography.labelLarge,
            color = Pose.primary,
        )
    }
}

@Composable
private fun CallPlainBody(
    card: CallTimelineEntry.Card,
    onLong: () -> Unit,
) {
    // A missed call uses the "Missed" template and the recordDot colour; any other call gets a
    // phone emoji before callTitle.
    val missed = card.missed
    val text = if (missed) {
        t(
            "Missed \u00b7 {kind} \u00b7 {n} min",
            "\u672a\u63a5 \u00b7 {kind} \u00b7 {n} \u5206\u949f",
            "kind" to callKind(card.video),
            "n" to card.minutes,
        )
    } else {
        "📞 " + callTitle(card)
    }
    // onClick is empty, so the text reacts only to a long press, which opens the delete menu.
    // heightIn keeps a touch target of at least 44dp.
    Text(
        text,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .combinedClickable(onClick = {}, onLongClick = onLong)
            .padding(vertical = 10.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (missed) Pose.recordDot else Pose.textSecondary,
    )
}

@Composable
private fun CallLiveBody(card: CallTimelineEntry.Card, model: CallsUiModel?) {
    // Returns without drawing anything when the card carries no live data.
    val live = card.live ?: return
    // Joins the display names of everyone in the call with commas; an empty list leaves the {who}
    // part empty.
    val names = live.inCall.joinToString(", ") { it.displayName }
    // When the user is already in the call, the title leaves out the kind and the names.
    val title = if (card.inCall) {
        t("You're in the call", "\u4f60\u5728\u901a\u8bdd\u4e2d")
    } else {
        t(
            "{kind} \u00b7 \u25cf Live \u00b7 {who}",
            "{kind} \u00b7 \u25cf \u8fdb\u884c\u4e2d \u00b7 {who}",
            "kind" to callKind(card.video),
            "who" to names,
        )
    }
    // The tap is disabled when model is null. Otherwise it opens the call for a participant and
    // joins it for anyone else.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.primaryTint)
            .clickable(enabled = model != null, role = Role.Button) {
                if (card.inCall) model?.onOpen?.invoke() else model?.onJoin?.invoke()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Call, null, tint = Pose.success, modifier = Modifier.size(20.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = Pose.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The Join label appears only for users outside the call, matching the tap action.
        if (!card.inCall) {
            Text(
                t("Join", "\u52a0\u5165"),
                style = MaterialTheme.typography.labelLarge,
                color = Pose.primary,
            )
        }
    }
}

@Composable
private fun CallRecordingBody(card: CallTimelineEntry.Card, onLong: () -> Unit) {
    // Only segments that can be played or are still processing are listed. The rest of the body
    // needs at least one to remain, because spans.first() throws on an empty list.
    val spans = (card.ended?.spans.orEmpty()).filter { it.readable || it.processing }
    // Both values are remembered per callId, so a row reused for another call starts on segment 0
    // and not playing.
    val chosen = remember(card.callId) { mutableStateOf(0) }
    val playing = remember(card.callId) { mutableStateOf(false) }
    // Falls back to the first segment when the chosen index is past the end. For example, chosen 2
    // after the list shrinks to two segments selects index 0.
    val span = spans.getOrNull(chosen.value) ?: spans.first()
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Pose.cardRadius))
                .background(Pose.primaryTint)
                .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A tap toggles playback only for a readable segment, and a long press opens the delete
        // menu.
        Row(
            modifier =
                Modifier.combinedClickable(
                    role = Role.Button,
                    onClick = {
                        if (span.readable) playing.value = !playing.value
                    },
                    onLongClick = onLong,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                // The status suffix is added only when callStatus returns text.
                Text(
                    text = callTitle(card) + (callStatus(card)?.let { " · $it" }.orEmpty()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = spanLine(spans),
                    style = MaterialTheme.typography.bodySmall,
                    color = Pose.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The spinner shows when any listed segment is processing and not readable, even if
            // the chosen one is readable. Otherwise the play icon is dimmed for an unreadable
            // segment.
            if (spans.any { it.processing && !it.readable }) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Pose.textSecondary,
                )
            } else {
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = t("Play", "播放"),
                    tint = if (span.readable) Pose.primary else Pose.textDisabled,
                )
            }
        }
        // Chips appear only when there are several segments, and picking one both selects it and
        // starts playback.
        if (spans.size > 1) {
            SegmentChips(spans, chosen.value) {
                chosen.value = it
                playing.value = true
            }
        }
        // The player is mounted only while playing is set, the chosen segment is readable and
        // LocalCallsParts has a value. Switching segments passes the new span id.
        if (playing.value && span.readable) {
            LocalCallsParts.current?.let { parts ->
                SpanPlayer(parts, span.id)
            }
        }
        // The chosen segment's transcript preview always follows, and it draws nothing unless the
        // transcript is ready.
        TranscriptLine(span)
    }
}

/** Segment summary: the count plus each segment's start time when there are several, else the single start time. */
fun spanLine(spans: List<HistorySpan>): String =
    if (spans.size > 1) {
        // For example, three segments give "3 segments" followed by the three start clocks, each
        // separated by " · ". A missing start time formats as epoch 0. The single-segment branch
        // throws on an empty list.
        t("{n} segments", "{n} \u6bb5", "n" to spans.size) + " · " +
            spans.joinToString(" · ") { clock(it.startedAt ?: 0L) }
    } else {
        clock(spans.first().startedAt ?: 0L)
    }

/** One chip per segment; a chip whose span isn't readable can't be picked (onPick). */
@Composable
private fun SegmentChips(spans: List<HistorySpan>, chosen: Int, onPick: (Int) -> Unit) {
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The chosen chip is drawn with inverted colours, and each label is the 1-based index
        // followed by the start clock.
        spans.forEachIndexed { idx, s ->
            val on = idx == chosen
            Text(
                text = "${idx + 1} · ${clock(s.startedAt ?: 0)}",
                color = if (on) Pose.onPrimary else Pose.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clip(CircleShape)
                    .background(if (on) Pose.primary else Pose.surface)
                    .clickable(role = Role.Button, enabled = s.readable) { onPick(idx) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/** A two-line transcript preview, only when the span's transcript is "ready" AND has a non-blank
 *  preview text. Not-ready / no-preview = no line. */
@Composable
private fun TranscriptLine(span: HistorySpan) {
    // takeIf keeps the transcript only when its status is exactly "ready"; a null transcript also
    // yields null.
    val transcript = span.transcript.takeIf { it?.status == "ready" }
    // The elvis return exits before any text is drawn.
    val preview = transcript?.previewText?.takeIf { it.isNotBlank() } ?: return
    Text(
        text = preview,
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** Collapses a multi-line transcript onto a single line. */
private fun transcriptPreview(text: String): String =
    text.trim().replace(Regex("\\s*\\n\\s*"), " — ")

// Transcript card of an ended call: a long press runs onLong, a tap opens or closes the transcript once it is ready.
@Composable
private fun CallTranscriptBody(card: CallTimelineEntry.Card, onLong: () -> Unit) {
    // first throws when no span has a ready or pending transcript. The earliest match wins, so a
    // pending span listed before a ready one shows "Transcribing" and disables expanding.
    val span = card.ended?.spans.orEmpty().first {
        it.transcript?.status == "ready" || it.transcript?.status == "pending"
    }
    val status = span.transcript?.status
    val ready = status == "ready"
    // Keyed by callId so a reused row starts collapsed.
    val expanded = remember(card.callId) { mutableStateOf(false) }
    val title = callTitle(card)
    val label = if (ready) t("Transcript", "字幕记录") else t("Transcribing", "字幕生成中")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.primaryTint)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A tap toggles the card only when the transcript is ready, and a long press always opens
        // the menu.
        Row(
            modifier = Modifier.combinedClickable(
                role = Role.Button,
                onLongClick = onLong,
                onClick = {
                    if (ready) expanded.value = !expanded.value
                },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "$title · $label",
                modifier = Modifier.weight(1f),
                color = Pose.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The expand icon appears only when a tap can actually expand the card.
            if (ready) {
                Icon(
                    Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    tint = Pose.textSecondary,
                )
            }
        }
        // TranscriptBody gets a callback that collapses the card again.
        if (expanded.value) {
            TranscriptBody(span) { expanded.value = false }
        }
    }
}

/**
 * One collapsible group of calls. The header names who started the first call and when; the
 * row below shows the kind, count, total minutes and any missed calls, and tapping it toggles
 * the per-call lines.
 */
@Composable
fun CallFoldRow(fold: CallTimelineEntry.Fold) {
    // A missing key reads as closed, so every fold starts collapsed. Its state survives scrolling
    // away because the map is kept at file level.
    val open = openFolds[fold.key] == true
    // first() requires the fold to hold at least one call.
    val first = fold.calls.first()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Pose.gutter, vertical = 6.dp)
    ) {
        // The header describes only the first call in the fold.
        Text(
            text = "${first.starter} · ${clock(first.at)}",
            style = MaterialTheme.typography.labelSmall,
            color = Pose.textSecondary,
        )
        // Long-press the fold row offers deleting the fold's deletable calls.
        CallDeleteMenu(callIds = fold.deletableCallIds()) { onLong ->
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .combinedClickable(
                        onClickLabel = null,
                        role = Role.Button,
                        onLongClick = onLong,
                    ) { openFolds[fold.key] = !open },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The count comes from calls.size and the minutes from totalMinutes. For example,
                // three voice calls totalling 10 minutes read "Voice call ×3 · 10 min total".
                Text(
                    text = "📞 " + t(
                        "{kind} ×{n} · {m} min total",
                        "{kind} ×{n} · 共 {m} 分钟",
                        "kind" to callKind(fold.video),
                        "n" to fold.calls.size,
                        "m" to fold.totalMinutes,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                )
                // The missed suffix is added only when the missed count is positive.
                if (fold.missed > 0) {
                    Text(
                        text = " · " + t(
                            "{n} missed", "{n} 未接", "n" to fold.missed,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.recordDot,
                    )
                }
                // The chevron is static and does not change with the open state.
                Icon(
                    Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    tint = Pose.textSecondary,
                )
            }
        }
        // The per-call lines are drawn below the row only while the fold is open.
        if (open) FoldLines(fold)
    }
}
