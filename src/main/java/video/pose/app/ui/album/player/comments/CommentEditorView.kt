/*
 * Builds the full-screen comment editor in Compose. CommentEditorView measures the height left
 * under the top bar and the optional reply line, and uses it to decide whether the frame row
 * appears and how tall the mention list may grow. It then stacks the frame row, the text field,
 * the mention list, the drawing chip and the bottom bar. The caller owns the text, the caret and
 * the mention handling: the field reports edits and caret moves through callbacks and redraws from
 * the value passed back in. Focus goes to the field only after it has first been laid out.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseTokens

private val TopBarHeight = 56.dp
/**
 * Also the fixed height of BottomBar, so the mention room arithmetic matches the bar actually
 * drawn.
 */
private val BarHeight = 64.dp
/**
 * Matches FrameRow's 90dp thumbnail plus its 8dp top and bottom padding: 90 + 16 = 106.
 */
private val FrameBlockHeight = 106.dp
/**
 * This height is never applied to the field as a modifier; it is only reserved when the room left
 * for the mention list is worked out.
 */
private val FieldMinHeight = 64.dp
/**
 * Used both as each mention row's fixed height and as the least room the list needs before it is
 * shown at all.
 */
private val MentionRowHeight = 52.dp
/**
 * Exactly two rows of 52dp; longer lists scroll inside this height.
 */
private val MentionListMaxHeight = 104.dp
// The full layout needs frame block 106 + mentions 104 + bottom bar 64 + field 64 == 338dp.
// Below this the frame row is left out.
private val FrameRowMinRoom = 338.dp

/**
 * Full-screen comment editor: an optional reply line, the frame row, the text field,
 * the @ mention list, the drawing chip and the bottom bar.
 *
 * The frame row is only shown when the available height (plus the reply line) reaches
 * [FrameRowMinRoom]; the mention list gets what is left after the frame row, the bottom
 * bar and the field's minimum height, up to [MentionListMaxHeight].
 */
@Composable
fun CommentEditorView(
    title: String,
    timeTag: String,
    frame: @Composable () -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    mentions: List<MentionRow>,
    onPickMention: (MentionRow) -> Unit,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    onPencil: () -> Unit,
    onMic: () -> Unit,
    canSend: Boolean,
    tools: Boolean = true,
    caret: Int? = null,
    onCaret: (Int) -> Unit = {},
    drawing: String? = null,
    onRemoveDrawing: () -> Unit = {},
    onEditDrawing: () -> Unit = {},
    micDimmed: Boolean = false,
    replyingTo: String? = null,
) {
    // `placed` flips to true on the field's first layout pass. The effect is keyed on it, so
    // requestFocus runs once, after the focusRequester is attached to a laid-out node. Later
    // layout passes set the same value, so the effect does not run again.
    val focus = remember { FocusRequester() }
    var placed by remember { mutableStateOf(false) }
    LaunchedEffect(placed) { if (placed) focus.requestFocus() }

    // imePadding shrinks this column while the keyboard is up. That lowers the weighted box's
    // maxHeight below and can drop the frame row or the mention list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EditorColours.page)
            .statusBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(onCancel = onCancel)
        // Starts at a 28dp estimate and is replaced with the measured height once the reply text
        // has been sized. It is only read while `replyingTo` is non-null.
        var replyLine by remember { mutableStateOf(28.dp) }
        val density = LocalDensity.current
        if (replyingTo != null) {
            // Who this comment replies to; its measured height is kept in `replyLine`.
            Text(
                text = replyingTo,
                color = EditorColours.muted,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .onSizeChanged { replyLine = with(density) { it.height.toDp() } }
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("editor-replying"),
            )
        }
        // weight(1f) gives this box whatever height is left after the top bar and the reply line,
        // and `maxHeight` is that leftover.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The reply line's height counts towards the room for the frame row.
            val frameSpace = maxHeight + if (replyingTo != null) replyLine else 0.dp
            // Worked example: with maxHeight 320dp and a 28dp reply line, frameSpace is 348dp,
            // which is at least 338, so the 106dp block is kept. With no reply line and the same
            // 320dp, the frame row is dropped.
            val frameBlockH = if (frameSpace >= FrameRowMinRoom) FrameBlockHeight else 0.dp
            // The reply line is not added back here, so the mention room uses only the box's own
            // height. With maxHeight 320 and the frame row kept: 320 - 106 - 64 - 64 = 86dp. With
            // maxHeight 300 and no frame row: 300 - 64 - 64 = 172, clamped to 104. A negative
            // result clamps to 0.
            val mentionRoom = (maxHeight - frameBlockH - BarHeight - FieldMinHeight)
                .coerceIn(0.dp, MentionListMaxHeight)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The frame row is composed only when its height was counted in the arithmetic
                // above, so the layout and the calculation stay in step.
                if (frameBlockH > 0.dp) FrameRow(title = title, timeTag = timeTag, frame = frame)
                // The field takes weight(1f), so it absorbs whatever height the other rows leave.
                EditorField(
                    modifier = Modifier.weight(1f),
                    value = value,
                    focus = focus,
                    onPlaced = { placed = true },
                    caret = caret,
                    onCaret = onCaret,
                    onValueChange = onValueChange,
                )
                // An empty list or room under one 52dp row hides the list. In the 86dp example the
                // list shows, capped at 86dp, and scrolls.
                if (mentions.isNotEmpty() && mentionRoom >= MentionRowHeight) {
                    MentionList(mentions = mentions, maxHeight = mentionRoom, onPickMention = onPickMention)
                }
                // Shown while a drawing is attached; the remove and edit callbacks are passed by
                // position.
                if (drawing != null) DrawingChip(onRemoveDrawing, onEditDrawing)
                BottomBar(
                    canSend = canSend,
                    onSend = onSend,
                    onPencil = onPencil,
                    onMic = onMic,
                    tools = tools,
                    micDimmed = micDimmed,
                )
            }
        }
    }
}

@Composable
private fun TopBar(onCancel: () -> Unit) {
    // The title is centred across the full width, independently of the cancel button at the start.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(TopBarHeight)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // heightIn keeps at least a 48dp touch height inside the 56dp bar.
        TextButton(
            onClick = onCancel,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .heightIn(min = 48.dp)
                .testTag("editor-cancel"),
            colors = ButtonDefaults.textButtonColors(
                contentColor = EditorColours.text,
            ),
        ) { }
        Text(
            text = t("Comment", "评论"),
            color = EditorColours.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center).testTag("editor-title"),
        )
    }
}

@Composable
private fun FrameRow(title: String, timeTag: String, frame: @Composable () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The thumbnail is a fixed 160 by 90 box with rounded clipping, so whatever `frame` draws
        // is cut to that size and shape.
        Box(
            modifier = Modifier
                .size(160.dp, 90.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) { frame() }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = timeTag,
                color = EditorColours.goldInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .background(EditorColours.tag, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = title,
                color = EditorColours.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The text box. When the text comes in changed from outside, the caret is put at
 * `caret` (clamped to the text) or, without one, at the end.
 */
@Composable
private fun EditorField(
    value: String,
    onValueChange: (String) -> Unit,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
    caret: Int? = null,
    onCaret: (Int) -> Unit = {},
    onPlaced: () -> Unit = {},
) {
    // Not keyed on `value`, so this initial text, with the caret at its end, is used only on first
    // composition. Later outside changes go through `shown`.
    var field by remember { mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length))) }
    // Keep the field's own selection while its text matches `value`; otherwise take the new text.
    val shown = if (field.text == value) {
        field
    } else {
        // Example: value "hi @" with no caret puts the caret at 4. A caret of 10 on that
        // 4-character text is clamped to 4, and a negative caret becomes 0. `field` itself is not
        // replaced here; the next edit starts from this rebuilt value.
        TextFieldValue(text = value, selection = TextRange((caret ?: value.length).coerceIn(0, value.length)))
    }
    // On each edit the whole TextFieldValue is kept locally and the caret end is reported.
    // onValueChange fires only when the text differs from `value`, so selection-only moves reach
    // the caller just through onCaret.
    BasicTextField(
        value = shown,
        onValueChange = {
            field = it
            onCaret(it.selection.end)
            if (it.text != value) onValueChange(it.text)
        },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .focusRequester(focus)
            .onGloballyPositioned { onPlaced() }
            .testTag("editor-field"),
        textStyle = TextStyle(color = EditorColours.text, fontSize = 18.sp, lineHeight = 24.sp),
        cursorBrush = SolidColor(EditorColours.ring),
        // Sending is done with the pill in the bottom bar, not from the keyboard.
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Default,
        ),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder checks the caller's `value` rather than the field's local text,
                // so it follows what the caller has accepted.
                if (value.isEmpty()) {
                    Text(text = t("Comment", "评论"), color = EditorColours.muted, fontSize = 18.sp)
                }
                inner()
            }
        },
    )
}

@Composable
private fun MentionList(
    mentions: List<MentionRow>,
    maxHeight: Dp,
    onPickMention: (MentionRow) -> Unit,
) {
    // heightIn caps the list at the room passed in and verticalScroll lets any rows past that cap
    // be reached.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
            .testTag("mention-list"),
    ) {
        mentions.forEach { person ->
            MentionListRow(person = person, onPickMention = onPickMention)
        }
    }
}

@Composable
private fun MentionListRow(person: MentionRow, onPickMention: (MentionRow) -> Unit) {
    // The whole 52dp row is the click target and hands the picked row back unchanged.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MentionRowHeight)
            .clickable(role = Role.Button) { onPickMention(person) }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp).background(person.colour, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the name's first character in upper case, or nothing for an empty
            // name. Its semantics are cleared so accessibility services read the name only once,
            // from the text beside it.
            Text(
                text = person.name.take(1).uppercase(),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = PoseTokens.onMember,
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(text = person.name, color = EditorColours.text, fontSize = 17.sp)
    }
}

@Composable
private fun BottomBar(
    canSend: Boolean,
    onSend: () -> Unit,
    onPencil: () -> Unit,
    onMic: () -> Unit,
    tools: Boolean = true,
    micDimmed: Boolean = false,
) {
    // The bar height matches BarHeight, which CommentEditorView subtracts when it sizes the
    // mention list.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(BarHeight)
            .background(EditorColours.bar)
            .padding(horizontal = 12.dp),
    ) {
        // With `tools` false both icon buttons are left out and only the send pill remains.
        if (tools) {
            BarIcon(Icons.Rounded.Edit, t("Draw", "绘制"), onPencil)
            Spacer(Modifier.width(8.dp))
            BarIcon(Icons.Rounded.Mic, t("Voice comment", "语音评论"), onMic, micDimmed)
        }
        // The weighted spacer pushes the send pill to the end of the row whether or not the icons
        // are present.
        Spacer(Modifier.weight(1f))
        SendPill(canSend = canSend, onSend = onSend)
    }
}

@Composable
private fun BarIcon(icon: ImageVector, label: String, onClick: () -> Unit, dimmed: Boolean = false) {
    // The label goes on the 48dp clickable box while the icon's own description is null, so the
    // control is announced once with its label.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // `dimmed` changes only the tint; the button stays clickable and onClick still fires.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (dimmed) EditorColours.disabled else EditorColours.text,
            modifier = Modifier.size(24.dp),
        )
    }
}

@Composable
private fun SendPill(canSend: Boolean, onSend: () -> Unit) {
    // `canSend` drives `enabled`, the border width (2.5dp or 1.5dp), the border colour, and
    // whether the enabled or the disabled colours apply. While it is false, taps do not reach
    // onSend.
    Button(
        onClick = onSend,
        enabled = canSend,
        modifier = Modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(50),
        border = BorderStroke(
            width = if (canSend) 2.5.dp else 1.5.dp,
            color = if (canSend) Pose.goldEdge else Pose.divider,
        ),
        colors = ButtonDefaults.buttonColors(
            containerColor = EditorColours.gold,
            contentColor = EditorColours.ink,
            disabledContainerColor = EditorColours.sendOff,
            disabledContentColor = EditorColours.disabled,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) { }
}
