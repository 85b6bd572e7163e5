/*
 * Renders one chat thread as a flat list of rows and sends the user's taps back to the
 * ChatController. threadRows turns a ChatState into ThreadRow values, and the ThreadRow composable
 * draws each one as a load-more button, scope note, user or assistant bubble, or stage line.
 * Whether the answer is streaming decides which rows can retry or follow up, and whether the
 * pulsing stage line appears. Outside the list, toEnd scrolls to the bottom, leaveChat hands the
 * scroll position to the controller, and lifecycleEffect stops the answer when the host stops.
 * Citation helpers choose the icon and title for each source, and openCitation opens web sources.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatRole
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import video.pose.app.summary.ChatTurn
import video.pose.app.summary.ChatTurnState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import video.pose.app.ui.chat.ActionCardTaps
import video.pose.app.ui.chat.ActionCardView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import java.time.LocalDate
import video.pose.app.summary.ChatCitation
import video.pose.app.summary.chatStageText
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.ui.summary.ChatScreenKt.AssistantBubble

// Jumps to the last item, waits one frame for layout, then scrolls as far as possible
// so the bottom of that item is fully visible.
internal suspend fun LazyListState.toEnd(last: Int) {
    scrollToItem(last)
    withFrameNanos { }
    // The huge delta is consumed only up to the end of the list, so the list lands at its bottom
    // however tall the last item is.
    scroll { scrollBy(1E06f) }
}

// Leaving the thread stops the stream and keeps the list's position for the next visit.
internal fun leaveChat(list: LazyListState, chat: ChatController) =
    chat.leave(list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset)

// The hosting lifecycle's stop ends the running answer; the observer goes with the thread.
internal fun lifecycleEffect(lifecycle: Lifecycle, chat: ChatController, effect: DisposableEffectScope): DisposableEffectResult {
    // Only ON_STOP reacts; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) chat.stop() }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose means a lifecycle that outlives this effect can no longer
    // stop the controller. The function is meant to be returned from a DisposableEffect, with that
    // effect's scope passed in.
    return effect.onDispose { lifecycle.removeObserver(observer) }
}

// Builds the visible rows: an optional "load more" row, the scope note, every turn and,
// while streaming, the stage line. Turns after the latest user question are marked current.
internal fun threadRows(state: ChatState): List<ThreadRow> = buildList {
    // A non-null next means another page exists, so the load-more row goes first.
    if (state.next != null) {
        add(ThreadRow.More)
    }
    // The scope note is always added, so the result is never empty even with no turns.
    add(ThreadRow.Scope)
    // indexOfLast gives -1 when there is no user turn, which makes every turn current. For
    // example, with turns [U, A, U, A, A] lastQuestion is 2, turns 3 and 4 are current, and only
    // turn 4 is last.
    val lastQuestion = state.turns.indexOfLast { it.role == ChatRole.USER }
    state.turns.forEachIndexed { index, turn ->
        add(ThreadRow.Turn(turn, index == state.turns.lastIndex, index > lastQuestion))
    }
    // The stage row always follows every turn, so it sits at the bottom of the list.
    if (state.streaming) {
        add(ThreadRow.Stage)
    }
}

/**
 * Draws a single row from threadRows, choosing the view by the row's kind and passing through the
 * controller and the citation context the bubbles need.
 */
@Composable
internal fun ThreadRow(
    row: ThreadRow,
    state: ChatState,
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
) {
    when (row) {
        // The label switches with loadingMore, but the tap still goes to chat.loadMore in both
        // cases.
        ThreadRow.More -> Text(
            // "Load more" button above the opened messages. While loading it's "Loading…".
            if (state.loadingMore) t(
                "Loading…",
                "加载中…",
            ) else t(
                "Load more",
                "加载更多",
            ),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(role = Role.Button, onClick = chat::loadMore)
                .padding(vertical = 13.dp),
            color = Pose.primary,
            textAlign = TextAlign.Center,
            style = ChatType.row().copy(fontWeight = FontWeight.Medium),
        )

        // The scope note sits between the load-more row and the first turn.
        ThreadRow.Scope -> Text(
            t(
                "This channel only · AI-generated, may contain mistakes",
                "仅限本频道内容 · AI 生成，可能有误",
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = ChatType.small(),
        )

        is ThreadRow.Turn -> if (row.turn.role == ChatRole.USER) {
            UserBubble(turn = row.turn, chat = chat)
        } else {
            // Only the last row can be marked streaming, and only while the state streams. A
            // current turn offers follow-ups only after streaming ends. For example, the last
            // assistant turn during streaming gets streaming = true and followUp = false.
            AssistantBubble(
                turn = row.turn,
                chat = chat,
                target = target,
                labels = labels,
                doors = doors,
                streaming = state.streaming && row.last,
                followUp = row.current && !state.streaming,
            )
        }

        // The stage line reads the whole state, because it needs both the stages and the last
        // turn.
        ThreadRow.Stage -> StageLine(state = state)
    }
}

// Chat bubble for the user's message, with a status line under it for failed or limited turns.
@Composable
private fun UserBubble(turn: ChatTurn, chat: ChatController) {
    // End alignment puts the user's messages on the right.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The 48dp start padding keeps long messages off the left edge. Clipping before the
        // background keeps the tint inside the rounded shape, and the inner padding after the
        // background spaces the text inside the bubble.
        Text(
            text = turn.text,
            style = ChatType.bubble(),
            color = Pose.textPrimary,
            modifier = Modifier
                .padding(start = 48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Pose.primaryTint)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // Only NOT_SENT and NO_RESPONSE offer Retry, which resends this turn through chat.retry.
        // TOO_MANY gives no action, and every other state shows no line.
        when (turn.state) {
            ChatTurnState.NOT_SENT ->
                StatusLine(t("Not sent", "未发送")) { chat.retry(turn) }
            ChatTurnState.NO_RESPONSE ->
                StatusLine(t("No response", "没有回应")) { chat.retry(turn) }
            ChatTurnState.TOO_MANY ->
                StatusLine(t("Too many questions today", "今天问得太多了"), null)
            else -> Unit
        }
    }
}

/**
 * Small status text with an optional "Retry" action, right-aligned under the user's bubble.
 */
@Composable
private fun StatusLine(text: String, retry: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = ChatType.small(), color = Pose.textSecondary)
        // With a null retry only the status text shows, with no separator and no button.
        if (retry != null) {
            Text(" · ", style = ChatType.small(), color = Pose.textSecondary)
            // The 44dp minimum height plus 14dp vertical padding gives the small Retry label a
            // full-size touch target.
            Text(
                text = t("Retry", "重试"),
                style = ChatType.small().copy(fontWeight = FontWeight.SemiBold),
                color = Pose.primary,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = retry)
                    .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * Holds the assistant bubble together with two private sealed hierarchies of entry and text-piece
 * kinds.
 */
object ChatScreenKt {

    private sealed class PlanItem {

        class Day(val day: String) : ChatScreenKt.PlanItem()

        class Turn(val turn: ChatTurn) : ChatScreenKt.PlanItem()
    }

    private sealed class Piece {

        class Plain(text: String) : ChatScreenKt.Piece()

        class Cite(n: Int) : ChatScreenKt.Piece()

        class Cmd(word: String) : ChatScreenKt.Piece()
    }

    /**
     * Draws an assistant turn: the answer and its citations in one bubble, then action cards,
     * confirm cards, an optional fix-past chip and a status line. Tapping a citation marker in the
     * answer highlights the matching citation row through flash. The flash value is keyed to
     * turn.id, so a different turn starts with no highlight.
     */
    @Composable
    internal fun AssistantBubble(
        turn: ChatTurn,
        chat: ChatController,
        target: ChatTarget?,
        labels: SummaryLabels,
        doors: ChatDoors,
        streaming: Boolean,
        followUp: Boolean,
    ) {
        // Citation number highlighted after tapping a marker in the answer
        var flash by remember(turn.id) { mutableStateOf<Int?>(null) }
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            // A turn with neither text nor citations gets no empty bubble, so its cards or status
            // show alone.
            if (turn.text.isNotBlank() || turn.citations.isNotEmpty()) {
                // The 24dp end padding mirrors the user bubble's start padding, keeping answers to
                // the left.
                Column(
                    Modifier
                        .padding(end = 24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Pose.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // AnswerText reports a tapped citation number, and storing it recomposes the
                    // rows below.
                    AnswerText(turn.text) { flash = it }
                    if (turn.citations.isNotEmpty()) {
                        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = Pose.divider)
                        for (citation in turn.citations) {
                            // A row is highlighted only when its number equals the last tapped
                            // marker, so at most one number is highlighted at a time.
                            CitationRow(citation, target, labels, doors, flash == citation.n)
                        }
                    }
                }
            }
            // Each action card is given chat::undo, so it can reverse its own action.
            for (card in turn.actions) {
                ActionCardRow(card, labels, chat::undo, Modifier.padding(top = 8.dp, end = 24.dp))
            }
            // Confirm cards need the controller's desk, and without one they are not drawn at all.
            chat.desk?.let { desk ->
                if (turn.confirms.isNotEmpty()) {
                    // The taps handler is remembered per desk, so it survives recomposition but is
                    // rebuilt if the desk changes.
                    val taps = remember(desk) { ActionCardTaps(desk) }
                    // Collecting the overlays as state recomposes the cards whenever any overlay
                    // changes.
                    val overlays by desk.overlays.collectAsState()
                    for (card in turn.confirms) {
                        // Keying on the card's current overlay as well as its id rebuilds that
                        // card's view when its overlay changes.
                        key(card.id, overlays[card.id]) {
                            ActionCardView(
                                desk.ui(card, false, overlays),
                                taps,
                                Modifier.padding(top = 8.dp, end = 24.dp),
                            )
                        }
                    }
                }
            }
            // The chip appears for the first action that fixPastChip accepts, and only on a
            // current turn that has finished streaming.
            turn.actions.firstOrNull { fixPastChip(it) }?.takeIf { followUp }?.let { card ->
                val words = t("Also fix past summaries", "\u4e5f\u6539\u4ee5\u524d\u7684\u603b\u7ed3")
                // The same localized label shown on the chip is passed to fixPast together with
                // the card.
                Chip(words, Modifier.padding(top = 8.dp)) { chat.fixPast(words, card) }
            }
            // NO_RESPONSE and FAILED offer Retry only when the turn kept retryText and this bubble
            // is not streaming. STOPPED and TOO_MANY never offer it.
            when (turn.state) {
                ChatTurnState.STOPPED -> StatusLine(t("Stopped", "\u5df2\u505c\u6b62"), null)
                ChatTurnState.NO_RESPONSE -> StatusLine(
                    t("No response", "\u6ca1\u6709\u56de\u5e94"),
                    if (turn.retryText != null && !streaming) ({ chat.retry(turn) }) else null,
                )
                ChatTurnState.FAILED -> StatusLine(
                    t("Something went wrong", "\u51fa\u9519\u4e86"),
                    if (turn.retryText != null && !streaming) ({ chat.retry(turn) }) else null,
                )
                ChatTurnState.TOO_MANY -> StatusLine(
                    t("Too many questions today", "\u4eca\u5929\u95ee\u5f97\u592a\u591a\u4e86"),
                    null,
                )
                else -> {}
            }
        }
    }

}

/**
 * Opens the web source's URL through the Compose UriHandler. Citations with only a link are not
 * handled here.
 */
internal fun openCitation(uriHandler: UriHandler, citation: ChatCitation) {
    // Any failure while opening the link (including a missing web source) is ignored.
    runCatching {
        uriHandler.openUri(citation.web!!.url)
    }
}

/** The title a cited day pill shows. Today's day summary reads as "Today's summary" (or
 *  "Today's memory" for a memory kind) while every other day keeps its dated label.
 *
 *  Both "session_memory" and "memory" count as memory kinds. [today] defaults to the
 *  system clock. */
internal fun dayCitationTitle(kind: String, day: LocalDate, today: LocalDate = LocalDate.now()): String {
    // Only the two memory kinds switch the wording; every other kind, day_summary included, reads
    // as a summary.
    val learned = kind == "session_memory" || kind == "memory"
    val isToday = day == today
    // The today cases come first, so a memory from today shows "Today's memory" rather than a
    // dated label. For example, kind "memory" with yesterday's date gives "{date} · Memory", with
    // the date filled in by daySummaryDateShort.
    return when {
        isToday && learned -> t("Today's memory", "今天的记忆")
        isToday -> t("Today's summary", "今天的总结")
        learned -> t("{date} · Memory", "{date} · 记忆", "date" to daySummaryDateShort(day))
        else -> t("{date} · Summary", "{date} · 总结", "date" to daySummaryDateShort(day))
    }
}

/** Line icon for a citation — links use [linkIcon]; content kinds get their own glyph. */
internal fun citationIcon(c: ChatCitation, labels: SummaryLabels): ImageVector = when {
    // A link overrides the kind, so a linked citation always uses linkIcon whatever its kind.
    c.link != null -> linkIcon(c.link, labels)
    c.kind == "translation" || c.kind == "talk_text" || c.kind == "message" -> Icons.Rounded.ChatBubbleOutline
    c.kind == "transcript" || c.kind == "run_title" -> Icons.Rounded.PlayArrow
    c.kind == "voiceover" -> Icons.Rounded.RecordVoiceOver
    c.kind == "day_summary" -> Icons.Rounded.Summarize
    c.kind == "web" -> Icons.Rounded.Public
    c.kind == "demo" -> Icons.Rounded.PlayCircle
    c.kind == "mark" -> Icons.Rounded.Flag
    c.kind == "note" -> Icons.Rounded.EditNote
    // Document excerpts and video documents share the article glyph.
    c.kind == "doc_point" || c.kind == "video_doc" -> Icons.AutoMirrored.Rounded.Article
    // A remembered session gets its own glyph.
    c.kind == "session_memory" -> Icons.Rounded.Psychology
    // The user's own recorded voice.
    c.kind == "talk_voice" -> Icons.Rounded.Mic
    // The web check runs only after every known kind has failed to match. So an unknown kind with
    // a web source gets the globe icon, and anything else falls back to the play arrow.
    c.web != null -> Icons.Rounded.Public
    else -> Icons.Rounded.PlayArrow
}

/** The progress line of the running answer: the finished stages, then the current stage
 *  pulsing. Hidden once the answer has started streaming without any stages. */
@Composable
private fun StageLine(state: ChatState) {
    // Nothing to show when there are no stages and the last turn already carries text.
    val pending = state.turns.lastOrNull()
    // If there are no stages and no turns, or the last turn is still empty, the line still shows a
    // pulsing "…".
    if (state.stages.isEmpty() && pending != null && pending.text.isNotEmpty()) return
    val pulse = rememberInfiniteTransition("stage")
    // Alpha runs from 0.4 to 1 over 700ms and then reverses, so one full pulse takes 1400ms.
    val pulseValue by pulse.animateFloat(
        0.4f,
        1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        "stage",
    )
    val words = state.stages.map { chatStageText(it) }
    Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The finished stages come first, each followed by " · ", so they read inline before the
        // current one. For example, stages [a, b, c] show "a · b · " and then a pulsing "c".
        if (words.size > 1) {
            Text(
                words.dropLast(1).joinToString(" · ") + " · ",
                color = Pose.textSecondary,
                style = ChatType.small(),
            )
        }
        // Only the current stage, or "…" when there are no stages, carries the pulsing alpha.
        Text(
            words.lastOrNull() ?: "…",
            color = Pose.textSecondary,
            style = ChatType.small(),
            modifier = Modifier.alpha(pulseValue),
        )
    }
}
