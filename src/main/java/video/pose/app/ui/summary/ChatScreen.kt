/*
 * Composable UI for the chat about a day: ChatScreen hides the tab chrome, routes the hardware
 * back to ChatController.close and stacks ChatHeader, a divider and ChatThread. ChatThread
 * collects the controller's ChatState, builds list rows from it and restores the saved scroll
 * position. It keeps the list pinned to the newest row unless the user has dragged away, and hands
 * the list state back through leaveChat when it leaves. ChatBottom shows suggestion chips and the
 * Composer, and user input goes back to the controller through draft, send, stop, clear and close.
 * AnswerText and CitationRow render answer markdown and source rows, AskPill is a composer-styled
 * entry button, and EscalateHost shows the escalation sheet while state.escalate is set.
 */
@file:JvmName("ChatScreenUiKt")

package video.pose.app.ui.summary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.home.LocalTabChrome
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.launch
import video.pose.app.summary.daySummaryDateLong
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import video.pose.app.summary.ChatBlock
import video.pose.app.summary.ChatSpan
import video.pose.app.summary.chatMarkdown
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.ui.draw.alpha
import video.pose.app.captions.videoDocClock
import video.pose.app.summary.ChatCitation
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.daySummaryDateShort
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.imePadding
import androidx.compose.ui.text.style.TextAlign
import video.pose.app.summary.ChatState
import video.pose.app.summary.appLanguage
import video.pose.app.summary.chatChips
import video.pose.app.ui.calls.AvoidKind
import video.pose.app.ui.calls.callAvoid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.rounded.AutoAwesome
import video.pose.app.ui.support.EscalateSheet

/**
 * The chat screen: header, divider and thread, filling the available space.
 */
@Composable
fun ChatScreen(
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
    modifier: Modifier = Modifier,
) {
    // The hardware back closes the chat.
    BackHandler { chat.close() }

    // Hide the tab chrome while the chat is shown.
    val tabs = LocalTabChrome.current
    // Keyed on the chrome instance, so if it changes the old one is unhidden by onDispose before
    // the new one is hidden. With no provider the value is null and both calls are skipped.
    DisposableEffect(tabs) {
        tabs?.hidden = true
        onDispose { tabs?.hidden = false }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Pose.background),
    ) {
        // The method reference is remembered per controller so ChatHeader gets the same lambda on
        // every recomposition. A non-null onBack also switches the header into back-button mode.
        val close = remember(chat) { chat::close }
        ChatHeader(target = target, chat = chat, onBack = close, onMemory = doors.openMemory)
        HorizontalDivider(color = Pose.divider)
        // weight(1f) gives the thread all the height left under the header and divider. focus =
        // true lets the composer ask for keyboard focus when the screen opens.
        ChatThread(
            chat = chat,
            target = target,
            labels = labels,
            doors = doors,
            modifier = Modifier.weight(1f),
            focus = true,
        )
    }
}

// Header row of the chat: a back button or the "Ask" title, the day title and an options menu.
@Composable
fun ChatHeader(
    target: ChatTarget?,
    chat: ChatController,
    onBack: (() -> Unit)?,
    onMemory: (() -> Unit)? = null,
) {
    // Open flag for the options menu, local to this header; every menu item sets it back to false
    // before running its action.
    var menu by remember { mutableStateOf(false) }
    // With no back button at the start, gutter padding is added so the "Ask" title does not touch
    // the edge.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = if (onBack == null) Pose.gutter else 0.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        if (onBack != null) BarIcon(Icons.Rounded.ChevronLeft, t("Back", "返回"), onBack)
        else Text(t("Ask", "问总结"), Modifier.padding(end = 8.dp), color = Pose.textPrimary, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        // The title is empty when there is no target or no day. Its weight takes the free width,
        // which keeps the options button at the end. In "Ask" mode it uses the secondary row
        // style, and beside a back button it uses the primary title style.
        Text(
            target?.day?.let { chatDayTitle(it) }.orEmpty(), Modifier.weight(1f),
            style = if (onBack == null) ChatType.row() else MaterialTheme.typography.titleMedium,
            color = if (onBack == null) Pose.textSecondary else Pose.textPrimary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Box {
            BarIcon(Icons.Rounded.MoreHoriz, t("Chat options", "对话选项"), { menu = true })
            DropdownMenu(menu, { menu = false }) {
                // Memory appears only when the caller passes onMemory; Clear chat is always
                // present.
                if (onMemory != null) DropdownMenuItem(
                    { Text(t("Memory", "高可用记录")) },
                    { menu = false; onMemory() },
                )
                DropdownMenuItem(
                    { Text(t("Clear chat", "清空对话")) },
                    { menu = false; chat.clear() },
                )
            }
        }
    }
}

/**
 * Compares against the device's current date at call time: today gives "Today · " followed by the
 * long date, and any other day gives only the long date.
 */
fun chatDayTitle(day: LocalDate): String =
    if (day == LocalDate.now()) t("Today", "今天") + " · " + daySummaryDateLong(day)
    else daySummaryDateLong(day)

@Composable
fun ChatThread(
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
    modifier: Modifier = Modifier,
    focus: Boolean = false,
) {
    // Everything below reads from this snapshot, and each new ChatState emitted by the controller
    // recomposes the thread.
    val state by chat.state.collectAsState()
    // The host is composed only while the state asks for escalation.
    if (state.escalate) EscalateHost(chat)

    // Restore the saved scroll position, if any.
    val saved = state.scroll
    // The saved scroll is a pair of first visible item index and pixel offset, and null starts at
    // the top. These values only seed the list state when it is first created.
    val list = rememberLazyListState(saved?.first ?: 0, saved?.second ?: 0)
    // rememberUpdatedState lets the onDispose below see the current list state rather than the one
    // captured when the effect first ran.
    val leaving by rememberUpdatedState(list)
    // When the thread leaves composition or the controller changes, leaveChat receives the list
    // state and the controller.
    DisposableEffect(chat) { onDispose { leaveChat(leaving, chat) } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // lifecycleEffect builds this effect's dispose result from the scope, and it runs again when
    // the lifecycle owner or the controller changes.
    DisposableEffect(lifecycle, chat) { lifecycleEffect(lifecycle, chat, this) }

    // Rows are rebuilt only when one of these five fields changes, so typing into the draft does
    // not rebuild the thread.
    val rows = remember(state.turns, state.next, state.loadingMore, state.streaming, state.stages) {
        threadRows(state)
    }
    // A restored scroll position counts as already placed.
    var placed by remember { mutableStateOf(saved != null) }
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame. A list too
    // short to scroll also counts as at the bottom.
    val atBottom by remember { derivedStateOf { !list.canScrollForward } }
    // Following starts on, so new content scrolls into view until the user drags.
    var follow by remember { mutableStateOf(true) }
    val scroller = rememberCoroutineScope()

    // Dragging the list stops following the end; reaching the bottom again resumes it.
    LaunchedEffect(list) {
        // Any drag start, however small, turns following off; the collection lasts as long as this
        // list state.
        list.interactionSource.interactions.collect { if (it is DragInteraction.Start) follow = false }
    }
    // Runs on each flip of atBottom, and reaching the end turns following back on.
    LaunchedEffect(atBottom) { if (atBottom) follow = true }

    // Scroll to the end on first content, and while following, whenever the thread grows.
    val last = state.turns.lastOrNull()
    // A size key for the last turn that changes as its text streams in or as citations or actions
    // are added. For example, 250 characters, 2 citations and 1 action give 250 + 2000 + 100000 =
    // 102250. It is null when there are no turns.
    val lastText = last?.let { it.text.length + it.citations.size * 1000 + it.actions.size * 100000 }
    // Reruns when the row count, the last turn's size key or the loaded flag changes.
    LaunchedEffect(rows.size, lastText, state.loaded) {
        if (rows.isEmpty()) return@LaunchedEffect
        // The first content always jumps to the end unless a restored position already marked the
        // list as placed; after that it jumps only while following.
        if (!placed || follow) {
            list.toEnd(rows.lastIndex)
            placed = true
        }
    }

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
            // The spinner replaces the list only during the first load; later loads keep the rows
            // visible.
            if (!state.loaded && state.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Pose.primary)
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = list,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Stable keys let LazyColumn keep item state and its scroll anchor when rows
                    // are inserted, such as older turns loading at the top.
                    items(rows, key = { it.key }) { row ->
                        ThreadRow(row, state, chat, target, labels, doors)
                    }
                }
            }
            // The jump button shows only when there are rows and the end is out of view.
            if (!atBottom && rows.isNotEmpty()) {
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Pose.surface).clickable(role = Role.Button) {
                            // Following is set before scrolling so that replies still growing
                            // after the jump keep the view at the end.
                            follow = true
                            // toEnd suspends, so it runs in the composition's coroutine scope. The
                            // last index is the one current at click time.
                            scroller.launch { list.toEnd(rows.lastIndex) }
                        }.heightIn(min = 32.dp).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(16.dp), tint = Pose.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        t("Jump to latest", "回到底部"),
                        color = Pose.primary,
                        style = ChatType.small(),
                    )
                }
            }
        }
        // Placed below the weighted box, so it stays pinned to the bottom of the column.
        ChatBottom(state, chat, target, focus, doors.makeNow)
    }
}

/**
 * Renders the answer's markdown block by block, one row per block with an
 * optional bullet. Numbered markers are tappable and links open in the browser.
 */
@Composable
internal fun AnswerText(text: String, onMarker: (Int) -> Unit) {
    // Parsed only when the text changes, and every streamed update of the text parses it again.
    val blocks = remember(text) { chatMarkdown(text) }
    val uri = LocalUriHandler.current
    // The theme color is read here and passed into the builder, which runs outside composable
    // code.
    val primary = Pose.primary
    blocks.forEachIndexed { index, block ->
        Row(
            modifier = Modifier.padding(top = if (index == 0) 0.dp else 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The bullet sits in a fixed 18 dp column, so wrapped lines of the block stay aligned
            // under the text.
            block.bullet?.let {
                Text(
                    it,
                    color = Pose.textSecondary,
                    style = ChatType.bubble(),
                    modifier = Modifier.width(18.dp),
                )
            }
            Text(
                block.annotated(primary, onMarker, uri::openUri),
                color = Pose.textPrimary,
                style = ChatType.bubble(),
            )
        }
    }
}

/** Inline runs for a block: numbered markers and links become tappable, styled spans render. */
private fun ChatBlock.annotated(
    primary: Color,
    onMarker: (Int) -> Unit,
    openUri: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Spans are appended in their given order, and each span kind gets its own styling or link.
    spans.forEach { span ->
        when (span) {
            is ChatSpan.Text -> {
                if (span.bold) {
                    // Bold text runs get SemiBold weight; plain runs are appended unstyled.
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(span.text)
                    }
                } else {
                    append(span.text)
                }
            }
            is ChatSpan.Marker -> withLink(
                LinkAnnotation.Clickable(
                    tag = "m${span.n}",
                    styles = TextLinkStyles(SpanStyle(color = primary)),
                ) { onMarker(span.n) },
            ) {
                // Marker n gets the tag "m" + n, for example "m3", and tapping it calls
                // onMarker(3). The number is drawn smaller, bold and raised above the baseline so
                // it reads as a superscript.
                withStyle(
                    SpanStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        baselineShift = BaselineShift(0.4f),
                    ),
                ) { append("${span.n}") }
            }
            is ChatSpan.Link -> withLink(
                LinkAnnotation.Clickable(
                    tag = span.url,
                    styles = TextLinkStyles(SpanStyle(color = primary)),
                ) { runCatching { openUri(span.url) } },
            ) {
                // Failures from openUri, such as no app being able to handle the URL, are caught
                // in the click handler. A non-bold link gets an empty SpanStyle so the nesting
                // stays the same.
                withStyle(if (span.bold) SpanStyle(fontWeight = FontWeight.SemiBold) else SpanStyle()) {
                    append(span.title)
                }
            }
        }
    }
}

/** Kinds written by AI; their source rows carry an "AI-written" label. */
private val AI_WRITTEN = setOf("day_summary", "session_memory", "video_doc", "doc_point")

/** Kinds whose title is their own calendar day. */
private val DAY_KINDS = setOf("day_summary", "summary", "session_memory", "memory")

/** One source row; timed sources show the video clock. */
@Composable internal fun CitationRow(
    c: ChatCitation, target: ChatTarget?, labels: SummaryLabels, doors: ChatDoors, flashed: Boolean = false
) {
    val uri = LocalUriHandler.current
    // Uses the citation's own day first, otherwise derives one from its day start through
    // doors.dateOf, and is null when neither is set.
    val citationDay = c.day ?: c.dayStartMs?.let { doors.dateOf(it) }
    // Branches are checked in order: deleted sources get no action, then web sources, then app
    // links, then a bare day start. With none of these the row is not tappable. Each lambda is
    // remembered per citation.
    val onTap: (() -> Unit)? = when {
        // Deleted source: there is nothing left to reopen.
        c.gone -> null
        c.web != null -> remember(uri, c) { { openCitation(uri, c) } }
        c.link != null -> remember(doors, c) { { doors.openLink(c.link) } }
        c.dayStartMs != null -> remember(doors, c) { { doors.openDay(c.dayStartMs) } }
        else -> null
    }
    val day = citationDay
    // Day-kind citations with a known day get a generated day title. Others use their own title,
    // falling back to the link's label, then the web title, then an empty string.
    val title = if (c.kind in DAY_KINDS && day != null) {
        dayCitationTitle(c.kind, day)
    } else c.title.ifBlank { c.link?.let { linkLabel(it, labels) } ?: c.web?.title.orEmpty() }
    // An explicit sub wins and kind is used only when sub is null. For example, kind "video_doc"
    // with a null sub gives AI-written, and sub "translated" gives Translation.
    val sub = when {
        c.gone -> t("Deleted", "已删除")
        c.web != null -> c.web.domain
        c.sub == "aiWritten" || (c.sub == null && c.kind in AI_WRITTEN) -> t("AI-written", "AI 写的")
        c.sub == "translated" || (c.sub == null && c.kind == "translation") -> t("Translation", "译文")
        else -> null
    }
    // Takes the time from the citation itself, falling back to a Run or Demo link's time.
    val ms = c.atMs ?: (c.link as? DaySummaryLink.Run)?.atMs ?: (c.link as? DaySummaryLink.Demo)?.atMs
    // Zero or negative times and Message links get no clock; any other time is formatted as a
    // video clock.
    val clock = ms?.takeIf { it > 0 && c.link !is DaySummaryLink.Message }?.let(::videoDocClock)
    val rowShape = RoundedCornerShape(8.dp)
    // Order matters here. Clipping comes before the background and click so the flash color and
    // ripple follow the rounded shape, and alpha comes last to dim all content of deleted rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            // Clip so the flash background follows the rounded shape.
            .clip(rowShape)
            .background(if (flashed) Pose.primaryTint else Color.Transparent)
            .then(onTap?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .padding(vertical = 4.dp)
            .alpha(if (c.gone) 0.6f else 1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The minimum width keeps the icons aligned across one-digit citation numbers.
        Text(c.n.toString(), color = Pose.primary,
            style = ChatType.small().copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.widthIn(min = 14.dp))
        Icon(citationIcon(c, labels), null, tint = Pose.textSecondary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = ChatType.row(),
                color = Pose.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            sub?.let {
                Text(
                    it,
                    style = ChatType.small(),
                    color = Pose.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The day, unless it is the target's own day or already the title.
        val visibleDay = day?.takeIf { it != target?.day && c.kind !in DAY_KINDS }
        visibleDay?.let {
            Text(
                text = daySummaryDateShort(it),
                style = ChatType.small(),
                color = Pose.textSecondary,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        when {
            // Only the first matching trailing element is drawn: nothing for deleted rows, an
            // external icon for web sources, the clock for timed sources, or a chevron for other
            // tappable rows that are not Message links.
            c.gone -> Unit // nothing to see — the row is already dimmed
            c.web != null -> Icon(
                Icons.AutoMirrored.Rounded.OpenInNew, null, tint = Pose.textSecondary,
                modifier = Modifier.padding(start = 6.dp).size(14.dp)
            )
            // Tabular figures give digits equal widths, so clocks line up from row to row.
            clock != null -> Text(
                text = clock,
                style = ChatType.small().copy(fontFeatureSettings = "tnum"),
                color = Pose.textSecondary,
                modifier = Modifier.padding(start = 8.dp)
            )
            onTap != null && c.link !is DaySummaryLink.Message -> Icon(
                Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

// Bottom area of the chat screen: the "chat off" notice, or the suggestion chips and the composer.
@Composable
private fun ChatBottom(
    state: ChatState,
    chat: ChatController,
    target: ChatTarget?,
    focus: Boolean,
    onMakeNow: () -> Unit,
) {
    // When chat is disabled only this notice renders, and the early return leaves out chips and
    // composer, so nothing can be typed or sent.
    if (!state.enabled) {
        Text(
            t("AI chat is off on this server", "\u6b64\u670d\u52a1\u5668\u672a\u5f00\u542f AI \u5bf9\u8bdd"),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = ChatType.row(),
        )
        return
    }
    // Offline disables input only before the thread has loaded; once loaded, the offline flag
    // alone does not block the composer.
    val offline = state.offline && !state.loaded
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(bottom = 8.dp)
            .callAvoid(AvoidKind.COMPOSER),
    ) {
        // Suggestion chips only while nothing is typed, no reply is streaming and the thread is loaded.
        if (state.draft.isBlank() && !state.streaming && !offline && state.loaded) {
            // The chip list is rebuilt only when the target page, source language, canMake or
            // aliases change.
            val chips = remember(target?.page, target?.sourceLang, target?.canMake, state.aliases) {
                chatChips(
                    target?.page,
                    target?.sourceLang,
                    appLanguage(),
                    target != null && target.canMake,
                    state.aliases,
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (chip in chips) {
                    Chip(
                        chip.text,
                        onClick = remember(chip, onMakeNow, chat) {
                            {
                                // makeNow chips call the make-now action instead of sending a
                                // message; every other chip sends its text with its intent.
                                if (chip.makeNow) {
                                    onMakeNow()
                                } else {
                                    chat.send(chip.text, chip.intent)
                                }
                            }
                        },
                    )
                }
            }
        }
        Composer(state, chat, !offline, focus)
    }
}

/**
 * A single-line pill with ellipsis. Clipping comes before border and background so both follow the
 * 18 dp radius.
 */
@Composable
internal fun Chip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        text,
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Pose.surfaceBorder, RoundedCornerShape(18.dp))
            .background(Pose.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = Pose.textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = ChatType.row().copy(fontWeight = FontWeight.Medium),
    )
}

// Input row of the chat screen: text field with focus request and a send or stop button.
@Composable
private fun Composer(state: ChatState, chat: ChatController, enabled: Boolean, focus: Boolean) {
    // Remembered so the same requester stays attached to the text field across recompositions.
    val focusRequester = remember { FocusRequester() }
    if (focus && enabled) {
        // Runs once when this branch enters composition, and runCatching covers requestFocus
        // throwing if the field is not attached yet.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    // A whitespace-only draft cannot be sent, and sending is also blocked while a reply streams or
    // input is disabled.
    val canSend = state.draft.isNotBlank() && !state.streaming && enabled
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Pose.surface)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder checks for an empty draft, not a blank one, so a single space hides
            // it even though sending stays disabled.
            if (state.draft.isEmpty()) {
                Text(
                    if (enabled) t("Ask or edit…", "提问或修改…") else t("Offline", "离线"),
                    style = ChatType.bubble(),
                    color = Pose.textSecondary,
                )
            }
            // The field is controlled: every edit goes to chat.draft and appears once the state
            // emits the new draft.
            BasicTextField(
                value = state.draft,
                onValueChange = chat::draft,
                enabled = enabled,
                textStyle = ChatType.bubble().copy(color = Pose.textPrimary),
                cursorBrush = SolidColor(Pose.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) chat.send(state.draft) }),
                maxLines = 4,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                    .semantics {
                        // The placeholder is a separate Text, so the field carries the same label
                        // for accessibility services.
                        contentDescription = t("Ask or edit…", "提问或修改…")
                    },
            )
        }
        Spacer(Modifier.width(8.dp))
        // While streaming, the button becomes Stop and stays clickable whatever the draft holds.
        val busy = state.streaming
        // The button is greyed out exactly when it is not clickable.
        val btnColor = if (canSend || busy) Pose.primary else Pose.textDisabled
        Box(
            modifier = Modifier.padding(bottom = 6.dp).size(32.dp)
                .clip(CircleShape).background(btnColor)
                .clickable(
                    enabled = canSend || busy,
                    role = Role.Button,
                    onClick = { if (busy) chat.stop() else chat.send(state.draft) },
                )
                .semantics {
                    contentDescription = if (busy) t("Stop", "停止") else t("Send", "发送")
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the enclosing box already carries the Send or
            // Stop label.
            Icon(
                imageVector = if (busy) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Pose.onPrimary,
            )
        }
    }
}

/** Keyboard "Send" action: sends the current draft when sending is allowed. */
private fun composerKeyboardAction(
    canSend: Boolean,
    chat: ChatController,
    state: ChatState,
) = { _: KeyboardActionScope -> if (canSend) chat.send(state.draft) }

/**
 * An entry pill styled like the composer. When disabled it turns grey, shows "Offline" and ignores
 * taps.
 */
@Composable
fun AskPill(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val pillEnabledColors = if (enabled) Pose.primary else Pose.textDisabled
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(Pose.surface)
            .border(1.dp, Pose.surfaceBorder, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = pillEnabledColors,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (enabled) {
                t("Ask or edit…", "提问或修改…")
            } else {
                t("Offline", "离线")
            },
            color = if (enabled) Pose.textSecondary else Pose.textDisabled,
            maxLines = 1,
            style = ChatType.bubble(),
        )
    }
}

@Composable
private fun EscalateHost(chat: ChatController) {
    // The escalation controller is fetched once per chat controller and kept across
    // recompositions.
    val support = remember(chat) { chat.escalateController() }
    // With no controller, the chat is told the escalation closed and nothing is drawn.
    if (support == null) {
        // No escalation controller: close the sheet right away.
        chat.escalateClosed()
        return
    }
    val sheetState by support.state.collectAsState()
    val open = sheetState.sheet
    // Once the support state has no sheet, the chat is told the escalation closed, once per entry
    // into this branch.
    if (open == null) {
        LaunchedEffect(Unit) { chat.escalateClosed() }
    } else {
        EscalateSheet(open, support)
    }
}
