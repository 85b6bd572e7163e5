/*
 * Draws the support chat as a Compose screen driven entirely by a SupportController. SupportScreen
 * collects the controller's state and the desk's card overlays. It stacks a header, a keyed list
 * of thread rows and a composer bar, then overlays the escalate sheet and the disclosure dialog on
 * top. Session lifetime is tied to the screen: open() runs on first composition and again on
 * restart after a stop, and leave() runs on stop and on leaving composition. Every user action is
 * forwarded to a controller method, such as send, retry, stop, loadMore, clear, draft or
 * openEscalate. The screen itself keeps only local flags for the menu and the dialog.
 */
package video.pose.app.ui.support

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import video.pose.app.ui.BarIcon
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import video.pose.app.support.CardOverlay
import video.pose.app.support.CardRender
import video.pose.app.ui.chat.ActionCardTaps
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import video.pose.app.support.SupportRole
import video.pose.app.support.SupportTurnState
import video.pose.app.support.SupportTurnUi
import video.pose.app.ui.chat.ActionCardView
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import video.pose.app.support.DictationController

/**
 * Applied to the root Column through testTag, so UI tests can find the whole screen by this
 * string.
 */
const val SUPPORT_SCREEN_TAG: String = "support-screen"

@Composable
fun SupportScreen(controller: SupportController, onBack: () -> Unit) {
    // System back runs the same onBack as the header's chevron icon.
    BackHandler(onBack = onBack)
    // Runs only when the controller changes; after ON_STOP, StopWhenHidden opens again at ON_START.
    LaunchedEffect(controller) { controller.open() }
    // Pairs the open() above with leave() on stop and on disposal.
    StopWhenHidden(controller)

    // Delegated with `by`, so every new SupportUiState recomposes this function and hands fresh
    // values down to the thread and the composer.
    val state by controller.state.collectAsState()
    // Kept as a State rather than unwrapped here, so SupportScreen never reads the map itself; the
    // reads happen in SupportThread and TurnRow.
    val overlays = controller.desk.overlays.collectAsState()
    // Held with plain remember, so an open dialog does not survive activity recreation.
    var details by remember { mutableStateOf(false) }

    // The background comes before the inset paddings, so it fills behind the status and navigation
    // bars. imePadding lifts the composer above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(Pose.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .testTag(SUPPORT_SCREEN_TAG),
    ) {
        SupportHeader(controller, onBack)
        HorizontalDivider(color = Pose.divider)
        // weight(1f) gives the thread all the height the header and composer leave free.
        SupportThread(state, overlays, controller, onDetails = { details = true }, modifier = Modifier.weight(1f))
        SupportBottom(state, controller)
    }

    // Drawn after the Column so the sheet sits above the chat; it shows only while state.sheet is
    // non-null.
    state.sheet?.let { EscalateSheet(it, controller) }
    if (details) DisclosureDialog { details = false }

}

/**
 * Leaves the support session when the hosting lifecycle stops, and detaches the
 * observer when the screen leaves composition.
 */
@Composable
private fun StopWhenHidden(controller: SupportController) {
    // The lifecycle of whatever owner hosts this composition, such as an activity or a navigation
    // entry.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // If either key changes, onDispose runs first, removing the old observer and calling leave(),
    // and only then is the new observer added.
    DisposableEffect(lifecycle, controller) {
        // Local to one run of the effect. It lets ON_START reopen only after this observer has
        // itself seen ON_STOP.
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                stopped = true
                controller.leave()
            } else if (event == Lifecycle.Event.ON_START && stopped) {
                // Reopens the session left at ON_STOP when the screen is shown again.
                stopped = false
                controller.open()
            }
        }
        // An androidx LifecycleRegistry replays the events up to its current state to a new
        // observer, so an already-started lifecycle sends ON_START at once. Because stopped is
        // still false at that point, that first replayed ON_START does not call open() again after
        // the LaunchedEffect has already done so.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition ends the session even when the lifecycle never reached ON_STOP,
            // for example when navigating back.
            controller.leave()
        }
    }
}

// Header bar of the support screen: back icon, title and an options menu.
@Composable
private fun SupportHeader(
    controller: SupportController,
    onBack: () -> Unit,
) {
    // Local expanded flag for the dropdown; each item resets it before acting.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIcon(icon = Icons.Rounded.ChevronLeft, label = SupportCopy.back(), onClick = onBack)
        Text(
            text = SupportCopy.title(),
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The Box anchors the DropdownMenu to the options icon, so the menu opens beside it.
        Box {
            BarIcon(
                icon = Icons.Rounded.MoreHoriz,
                label = SupportCopy.options(),
                onClick = { menu = true },
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Closes the menu before asking the controller to open the escalation flow, which
                // shows up as state.sheet.
                DropdownMenuItem(
                    text = { Text(SupportCopy.contactHuman()) },
                    onClick = {
                        menu = false
                        controller.openEscalate()
                    },
                )
                // Closes the menu first, then calls controller.clear(); the rows are rebuilt from
                // whatever state the controller emits next.
                DropdownMenuItem(
                    text = { Text(SupportCopy.clear()) },
                    onClick = {
                        menu = false
                        controller.clear()
                    },
                )
            }
        }
    }
}

// Builds the chat rows: an optional "more" row, the intro, one row per turn,
// and a stage row while a reply is streaming or awaited.
private fun rows(state: SupportUiState, awaiting: Boolean): List<Row> = buildList {
    // Worked example: next non-null, two turns a and b, and a reply streaming gives More, Intro,
    // t:a, t:b, Stage. Intro is always present, so the list never has fewer than one row.
    if (state.next != null) add(Row.More)
    add(Row.Intro)
    state.turns.forEach { add(Row.Turn(it)) }
    // The stage row is added once, whether because of streaming, an awaited card, or both.
    if (state.streaming != null || awaiting) add(Row.Stage)
}

/** The support conversation: a spinner on the first load, otherwise the list of turn rows. */
@Composable
private fun SupportThread(
    state: SupportUiState,
    overlays: State<Map<String, CardOverlay>>,
    controller: SupportController,
    onDetails: () -> Unit,
    modifier: Modifier,
) {
    // Rebuilt only when the controller changes, so card taps keep one handler across
    // recompositions.
    val taps = remember(controller) { ActionCardTaps(controller.desk) }
    val cards = overlays.value
    // Only the newest turn's card can put the thread into the awaiting state; cards on earlier
    // turns are not checked.
    val unresolved = state.turns.lastOrNull()?.card
    // True only when the last turn has a card whose rendered form is PENDING. With no turns or no
    // card, null == true yields false.
    val awaiting = unresolved?.let {
        controller.desk.ui(it, state.offline, cards).render == CardRender.PENDING
    } == true
    // Rows are recomputed only when one of these keys changes. Other fields such as loadingMore or
    // signedIn are read inside each row's composable instead, so they need no key here.
    val pendingRows = remember(state.turns, state.next, state.streaming, awaiting) {
        rows(state, awaiting)
    }
    val listState = rememberLazyListState()
    // The last turn's text length, or 0 with no turns, lets FollowEnd react to streamed text
    // growing inside an unchanged row.
    FollowEnd(listState, pendingRows.size, pendingRows.lastOrNull()?.key, state.turns.lastOrNull()?.text?.length ?: 0)
    Box(modifier = modifier.fillMaxWidth()) {
        // The spinner shows only on a first load. Once loaded, later loads keep the list visible.
        // When nothing is loaded and nothing is loading, the list shows the intro rows.
        if (!state.loaded && state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Pose.primary)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Stable keys let LazyColumn keep each row's identity when the More row appears or
                // older turns are prepended, instead of matching rows by position.
                items(pendingRows, key = { it.key }) { row ->
                    SupportThreadItem(row, state, controller, onDetails, overlays, taps, awaiting)
                }
            }
        }
    }
}

/** Keep the last row in view as rows are added at the end and as the last turn's text grows. */
@Composable
private fun FollowEnd(scroll: LazyListState, count: Int, lastKey: String?, lastLength: Int) {
    // Keyed on the last row, not the count, so earlier turns loaded above leave the view where it
    // is; keyed on the text length too, so a streaming reply keeps the view pinned as it grows. A
    // new change cancels a scroll still running.
    LaunchedEffect(lastKey, lastLength) {
        // The block captures count from the composition that launched it. A count change alone,
        // such as a page prepended above, does not relaunch it.
        if (count > 0) {
            // The offset is far past any row's height, and LazyList clamps it to the end of the
            // content. A tall last row therefore shows its bottom rather than its top.
            scroll.scrollToItem(count - 1, scrollOffset = Int.MAX_VALUE / 2)
        }
    }
}

/** Row that loads the prior page of turns; shows a loading label while a page loads. */
@Composable
internal fun MoreRow(loading: Boolean, controller: SupportController) {
    // The row reacts to taps in both states; only the label switches between loading and load-more
    // copy. The 44dp minimum height with 13dp vertical padding gives it a tappable height.
    Text(
        text = if (loading) SupportCopy.loading() else SupportCopy.loadMore(),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = controller::loadMore)
            .padding(vertical = 13.dp),
        color = Pose.primary,
        textAlign = TextAlign.Center,
        style = SupportType.row().copy(fontWeight = FontWeight.Medium),
    )
}

/**
 * The top of the thread: a scope line that depends on sign-in, the disclosure text with a Details
 * link that raises the dialog in SupportScreen through onDetails, and the starter chips.
 */
@Composable
internal fun Intro(
    state: SupportUiState,
    controller: SupportController,
    onDetails: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = SupportCopy.scope(state.signedIn),
            style = SupportType.row().copy(fontWeight = FontWeight.Medium),
            color = Pose.textPrimary,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The separator is appended to the disclosure copy, so the Details link reads as part
            // of the same sentence line.
            Text(
                text = SupportCopy.disclosure() + " · ",
                color = Pose.textSecondary,
                style = SupportType.small(),
            )
            // >=44dp touch target ("Details" link).
            Text(
                text = SupportCopy.details(),
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button, onClick = onDetails)
                    .padding(vertical = 14.dp),
                color = Pose.primary,
                style = SupportType.small().copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Chips are shown before the first turn, once loaded and enabled; the set depends on sign-in.
        if (state.turns.isEmpty() && state.loaded && state.enabled) {
            Chips(state.signedIn, controller)
        }
    }
}

/**
 * Both sets start with the code chip; the other two chips depend on whether the user is signed in.
 */
@Composable
private fun Chips(
    signedIn: Boolean,
    controller: SupportController,
) {
    val items = if (signedIn) {
        listOf(
            SupportCopy.chipCode(),
            SupportCopy.chipUpload(),
            SupportCopy.chipDemo(),
        )
    } else {
        listOf(
            SupportCopy.chipCode(),
            SupportCopy.chipPassword(),
            SupportCopy.chipInstall(),
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEach { text ->
            ChipRow(text = text, controller = controller)
        }
    }
}

/**
 * A chip sends its visible text verbatim through controller.send. The clip comes before the
 * border, background and clickable modifiers, so all three follow the rounded shape, including the
 * ripple.
 */
@Composable
private fun ChipRow(text: String, controller: SupportController) {
  Text(
    text = text,
    color = Pose.textPrimary,
    style = SupportType.bubble(),
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .clip(RoundedCornerShape(16.dp))
      .border(1.dp, Pose.surfaceBorder, RoundedCornerShape(16.dp))
      .background(Pose.surface)
      .clickable(role = Role.Button) { controller.send(text) }
      .padding(horizontal = 16.dp, vertical = 16.dp),
  )
}

/**
 * Checks run in this order: card, then escalated, then role. A turn with a card draws only the
 * card, and an escalated turn only the notice, whatever their role or text.
 */
@Composable
internal fun TurnRow(
  turn: SupportTurnUi,
  state: SupportUiState,
  overlays: State<Map<String, CardOverlay>>,
  controller: SupportController,
  taps: ActionCardTaps,
) {
  if (turn.card != null) {
    // The card's look depends on the offline flag and the current overlay map, so either changing
    // redraws it.
    val ui = controller.desk.ui(turn.card, state.offline, overlays.value)
    ActionCardView(ui, taps, modifier = Modifier.padding(top = 8.dp, end = 24.dp))
    return
  }
  if (turn.escalated) {
    EscalatedCard(turn.text)
    return
  }
  when (turn.role) {
    SupportRole.USER -> UserBubble(turn, controller)
    // The streaming flag comes from the whole state rather than this turn, so while any reply
    // streams, no failed assistant turn offers retry.
    SupportRole.ASSISTANT ->
      AssistantBubble(turn, controller, streaming = state.streaming != null)
    else ->
      if (turn.text.isNotBlank()) {
        // Turns of any other role show as centred secondary text, and only when their text is not
        // blank.
        Text(
          text = turn.text,
          color = Pose.textSecondary,
          style = SupportType.small(),
          textAlign = TextAlign.Center,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        )
      }
  }
}

/**
 * The user's message sits on the right, kept 48dp from the start edge, with a status line under it
 * when sending did not complete.
 */
@Composable
private fun UserBubble(turn: SupportTurnUi, controller: SupportController) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.End,
  ) {
    Text(
      text = turn.text,
      color = Pose.textPrimary,
      style = SupportType.bubble(),
      modifier = Modifier
        .padding(start = 48.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(Pose.primaryTint)
        .padding(horizontal = 12.dp, vertical = 8.dp),
    )
    // NOT_SENT offers a retry of this turn; TOO_MANY shows its notice without one; any other state
    // draws nothing extra.
    when (turn.state) {
      SupportTurnState.NOT_SENT ->
        StatusLine(SupportCopy.notSent(), retry = { controller.retry(turn) })
      SupportTurnState.TOO_MANY -> StatusLine(SupportCopy.tooMany(), retry = null)
      else -> Unit
    }
  }
}

// Draws an assistant chat bubble with its text and any status or retry line.
@Composable
private fun AssistantBubble(turn: SupportTurnUi, controller: SupportController, streaming: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank text draws no bubble, so a reply with no text yet leaves room for the stage
        // line's ellipsis.
        if (turn.text.isNotBlank()) {
            Text(
                turn.text,
                color = Pose.textPrimary,
                style = SupportType.bubble(),
                modifier =
                    Modifier
                        .padding(end = 24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Pose.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        when (turn.state) {
            SupportTurnState.STOPPED -> StatusLine(SupportCopy.stopped(), retry = null)

            // FAILED offers retry only when the turn kept a retryText and no reply is streaming.
            // For example, a failed turn with retryText set shows no retry link while another
            // answer is coming in.
            SupportTurnState.FAILED ->
                StatusLine(
                    SupportCopy.error(),
                    retry =
                        if (turn.retryText != null && !streaming) {
                            // Remembered per controller and turn, so the same lambda is handed
                            // down until the turn object changes.
                            remember(controller, turn) { { controller.retry(turn) } }
                        } else {
                            null
                        },
                )

            else -> Unit
        }
    }
}

/**
 * A secondary notice line. A Retry link is appended only when retry is non-null, with a 44dp
 * minimum height for touch.
 */
@Composable
private fun StatusLine(
    text: String,
    retry: (() -> Unit)?,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            color = Pose.textSecondary,
            style = SupportType.small(),
        )
        if (retry != null) {
            Text(" · ", color = Pose.textSecondary, style = SupportType.small())
            Text(
                SupportCopy.retry(),
                color = Pose.primary,
                style = SupportType.small().copy(fontWeight = FontWeight.SemiBold),
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = retry)
                        .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Escalated — the escalation notice plus where it was addressed.
// ---------------------------------------------------------------------------

@Composable
private fun EscalatedCard(to: String) {
    // `to` is the escalated turn's text; the address line below shows only when it is not blank,
    // and the notice copy shows either way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.MailOutline,
            contentDescription = null, // Decorative: the copy carries the meaning.
            tint = Pose.primary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = SupportCopy.escalated(),
                style = SupportType.bubble(),
                color = Pose.textPrimary,
            )
            if (to.isNotBlank()) {
                Text(text = to, style = SupportType.small(), color = Pose.textSecondary)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Stage line — the in-progress stage under the streaming bubble.
// ---------------------------------------------------------------------------

/**
 * The in-progress stage under the streaming bubble:
 *  - awaiting, or stage "wait": the tap prompt;
 *  - look: the looking copy;
 *  - act: the acting copy;
 *  - a bare "…" only while streaming and the last turn has no text yet.
 * Otherwise nothing is drawn.
 */
@Composable
private fun StageLine(state: SupportUiState, awaiting: Boolean) {
    // Null when no reply is streaming; awaiting alone can still pick the tap prompt.
    val stage = state.streaming?.stage
    // The first match wins, so awaiting beats any stage. For example, stage "look" with awaiting
    // true shows the tap prompt. Stage is compared as a plain string.
    val text = when {
        awaiting || stage == "wait" -> SupportCopy.awaitTap()
        stage == "look" -> SupportCopy.stageLook()
        stage == "act" -> SupportCopy.stageAct()
        // isNullOrEmpty also covers having no turns at all. An unknown stage with a non-empty last
        // turn falls through and draws nothing.
        state.streaming != null && state.turns.lastOrNull()?.text.isNullOrEmpty() -> "\u2026"
        else -> return
    }
    Text(
        text = text,
        style = SupportType.small(),
        color = Pose.textSecondary,
        modifier = Modifier
            .padding(start = 4.dp, top = 8.dp),
    )
}

/**
 * The composer bar under the support thread: a disabled notice when support is
 * off, otherwise the optional dictation line, the draft field, the dictation
 * mic and the send button.
 */
@Composable
private fun SupportBottom(state: SupportUiState, controller: SupportController) {
    // With support disabled, only the notice is drawn: no field, mic or send button.
    if (!state.enabled) {
        Text(
            SupportCopy.disabled(),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = SupportType.row(),
        )
        return
    }

    // The field needs both a connection and a loaded thread. Offline or loading, it is greyed and
    // rejects input.
    val enabled = !state.offline && state.loaded
    // Offline takes precedence over connecting. The chosen text also serves as the field's content
    // description.
    val placeholder = when {
        state.offline -> SupportCopy.offline()
        !state.loaded -> SupportCopy.connecting()
        else -> SupportCopy.placeholder()
    }
    val streaming = state.streaming != null
    // A draft of only spaces is blank, so it cannot be sent, yet it still hides the placeholder
    // below, which checks isEmpty.
    val canSend = state.draft.isNotBlank() && !streaming && enabled
    // Dictation is only offered while the field itself is usable.
    val dictation = controller.dictation?.takeIf { enabled }

    // The notice line sits above the composer row and is omitted whenever dictation is unavailable
    // or the field is disabled.
    dictation?.let { DictationLine(it) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Pose.surface)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn underneath the field in the same Box, so it shows through
            // while the draft is empty.
            if (state.draft.isEmpty()) {
                Text(placeholder, color = Pose.textSecondary, style = SupportType.bubble())
            }
            BasicTextField(
                value = state.draft,
                onValueChange = controller::draft,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                enabled = enabled,
                textStyle = SupportType.bubble().copy(color = Pose.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (canSend) controller.send(state.draft)
                }),
                maxLines = 4,
                cursorBrush = SolidColor(Pose.primary),
            )
        }
        if (dictation != null) {
            Spacer(Modifier.width(8.dp))
            DictationMic(dictation)
        }
        Spacer(Modifier.width(8.dp))
        SendButton(streaming, canSend, controller, state.draft)
    }
}

/**
 * Announces the dictation state in plain words through a polite live region,
 * and shows nothing when there is no notice.
 */
@Composable
private fun DictationLine(dictation: DictationController) {
    // Collects the dictation controller's own state, separate from the support state, so notices
    // update without a new SupportUiState.
    val ui by dictation.state.collectAsState()
    // A null line means there is no notice, and nothing is drawn.
    val text = ui.notice.line() ?: return
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        color = Pose.textSecondary,
        style = SupportType.small(),
    )
}

/** The button that sends the note, or stops the answer while one is coming in. */
@Composable
private fun SendButton(
    streaming: Boolean,
    canSend: Boolean,
    controller: SupportController,
    draft: String,
) {
    // The label serves as the button's accessibility description, since the icon below has none.
    val label = if (streaming) SupportCopy.stopAnswer() else SupportCopy.send()
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Streaming and sendable share the primary colour; only the idle,
                        // unsendable case greys out.
                        streaming -> Pose.primary
                        canSend -> Pose.primary
                        else -> Pose.textDisabled
                    },
                )
                .clickable(
                    enabled = streaming || canSend,
                    role = Role.Button,
                    onClick = {
                        if (streaming) controller.stop() else controller.send(draft)
                    },
                ).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (streaming) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward,
            contentDescription = null,
            tint = Pose.onPrimary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** The disclosure dialog, dismissed with its button or by tapping outside. */
@Composable
private fun DisclosureDialog(onDismiss: () -> Unit) {
    // The OK button and a tap outside both call the same onDismiss, which clears the details flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(SupportCopy.ok()) }
        },
        title = { Text(SupportCopy.details(), style = SupportType.heading()) },
        text = { Text(SupportCopy.disclosureDetails(), style = SupportType.body()) },
        containerColor = Pose.surface,
    )
}


/** One row of the support thread: the intro, a turn, or the "more" and stage rows. */
private sealed interface Row {
    /**
     * Used as the LazyColumn item key, so it must be unique across all rows.
     */
    val key: String

    data object More : Row { override val key = "more" }
    data object Intro : Row { override val key = "intro" }
    /**
     * The "t:" prefix keeps a turn id such as "more" from colliding with the fixed keys of the
     * other rows.
     */
    data class Turn(val turn: SupportTurnUi) : Row { override val key = "t:${turn.id}" }
    data object Stage : Row { override val key = "stage" }
}

@Composable
private fun SupportThreadItem(
    row: Row,
    state: SupportUiState,
    controller: SupportController,
    onDetails: () -> Unit,
    overlays: State<Map<String, CardOverlay>>,
    taps: ActionCardTaps,
    awaiting: Boolean,
) {
    // The when is exhaustive over the sealed Row, so a new row kind will not compile without a
    // branch here.
    when (row) {
        Row.More -> MoreRow(state.loadingMore, controller)
        Row.Intro -> Intro(state, controller, onDetails)
        is Row.Turn -> TurnRow(row.turn, state, overlays, controller, taps)
        // awaiting is passed through, so the stage text matches the test that added the Stage row.
        Row.Stage -> StageLine(state, awaiting)
    }
}
