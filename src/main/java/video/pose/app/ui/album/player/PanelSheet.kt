package video.pose.app.ui.album.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.ui.album.player.comments.CommentComposer
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Floor for the HALF detent's body height.
 */
const val HALF_PICTURE_MIN_DP = 200
/**
 * Base for the FULL detent's floor, which adds 80 to it.
 */
const val PANEL_BODY_MIN_DP = 160

/**
 * Saved as "<segment id>:<height name>". A height name that no longer matches an entry restores as
 * PEEK instead of failing.
 */
private val PanelSaver: Saver<PanelSheetState, String> = Saver(
    save = { "${it.segment.id}:${it.height.name}" },
    restore = { raw ->
        val parts = raw.split(":")
        PanelSheetState(
            segment = PanelSegment.fromId(parts[0]),
            height = PanelHeight.entries.firstOrNull { it.name == parts[1] }
                ?: PanelHeight.PEEK,
        )
    },
)

/** Body height for a detent: the screen height less room kept free, never below a minimum. */
fun panelBodyHeightDp(height: PanelHeight, screenHeightDp: Int): Int = when (height) {
    // PEEK shows no body height at all.
    PanelHeight.PEEK -> 0
    // For example, a screen of 800 gives 520, and a screen of 400 gives 120, which is raised to
    // 200.
    PanelHeight.HALF -> (screenHeightDp - 280).coerceAtLeast(HALF_PICTURE_MIN_DP)
    // The floor here is 240 (160 + 80). For example, 800 gives 600, and 400 gives 200, which is
    // raised to 240.
    PanelHeight.FULL -> (screenHeightDp - 200).coerceAtLeast(PANEL_BODY_MIN_DP + 80)
}

/**
 * The drag handle + segment tabs. Dragging the handle reports the direction,
 * tapping it cycles the detents; the tabs switch the active segment.
 */
@Composable
fun PanelHeader(
    state: PanelSheetState,
    commentCount: Int,
    onSelect: (PanelSegment) -> Unit,
    onCycle: () -> Unit,
    onClose: () -> Unit,
    onDrag: (up: Boolean) -> Unit,
    sheet: Boolean = true,
    segments: List<PanelSegment> = PANEL_SEGMENTS,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Only the phone sheet gets the grab bar. The side rail's header starts with the tabs.
        if (sheet) {
            // Phone sheet: the grab bar resizes, so drag + tap drive it.
            // Side rail: the panel never resizes, so the grab bar is left out.
            val latestDrag = rememberUpdatedState(onDrag)
            val sheetDrag = Modifier.pointerInput(Unit) {
                // Reset at each drag start, so one gesture's total never carries into the next.
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged != 0f) latestDrag.value(dragged < 0f) },
                    onVerticalDrag = { _, amount -> dragged += amount },
                )
            }
            // The tap label names what a tap leads to: half from FULL, and full from any other
            // detent.
            val sheetTap = Modifier.clickable(
                onClickLabel = if (state.height == PanelHeight.FULL) {
                    t("Show half", "半屏")
                } else {
                    t("Show full", "全屏")
                },
                onClick = onCycle,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(GloveTarget)
                    .then(sheetDrag)
                    .then(sheetTap)
                    .semantics {
                        // Same wording as the click label, so screen readers announce the action
                        // on the handle itself.
                        this.contentDescription = if (state.height == PanelHeight.FULL) {
                            t("Show half", "半屏")
                        } else {
                            t("Show full", "全屏")
                        }
                        this.role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp, 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Pose.outline),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            segments.forEach { segment ->
                val selected = segment == state.segment
                // The count is appended only to the comments tab, and only when it is above zero.
                val label = if (segment == PanelSegment.COMMENTS && commentCount > 0) {
                    "${segment.label} · $commentCount"
                } else segment.label
                // weight(1f) splits the row evenly among the tabs, while the close button keeps
                // its fixed glove-sized width.
                val segmentBox = Modifier
                    .weight(1f)
                    .heightIn(min = GloveTarget)
                    .then(
                        if (selected) {
                            Modifier
                                .background(Pose.selected, RoundedCornerShape(12.dp))
                                .border(2.5.dp, Pose.primary, RoundedCornerShape(12.dp))
                        } else Modifier,
                    )
                    .clickable(role = Role.Tab) { onSelect(segment) }
                    .semantics {
                        this.selected = selected
                        this.contentDescription = label
                    }
                Row(
                    modifier = segmentBox,
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Null because the tab's own semantics already carry the label, so it is not
                    // read twice.
                    Icon(
                        imageVector = segment.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) Pose.textPrimary else Pose.textSecondary,
                    )
                    Text(
                        text = " $label",
                        style = MaterialTheme.typography.titleMedium,
                        color = if (selected) Pose.textPrimary else Pose.textSecondary,
                    )
                }
            }
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(GloveTarget),
            ) {
                Icon(Icons.Rounded.Close, t("Close panel", "关闭面板"))
            }
        }
    }
}

/**
 * A bottom-sheet (or side-pane) surface hosting the comments and document panes.
 * State is preserved per segment via `holder`, so switching tabs keeps each
 * pane's saved state.
 */
@Composable
fun PhonePanel(
    state: PanelSheetState,
    commentCount: Int,
    onSelect: (PanelSegment) -> Unit,
    onCycle: () -> Unit,
    onClose: () -> Unit,
    onDrag: (up: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    // When false (the side rail) the panel never resizes, so it carries no
    // drag-to-resize grab handle.
    sheet: Boolean = true,
    holder: SaveableStateHolder = rememberSaveableStateHolder(),
    segments: List<PanelSegment> = PANEL_SEGMENTS,
    comments: @Composable () -> Unit,
    document: @Composable () -> Unit,
    // A region pinned beneath the panes.
    bottom: @Composable () -> Unit = {},
) {
    Column(modifier = modifier.background(Pose.surface)) {
        PanelHeader(
            state = state,
            commentCount = commentCount,
            onSelect = onSelect,
            onCycle = onCycle,
            onClose = onClose,
            onDrag = onDrag,
            sheet = sheet,
            segments = segments,
        )

        // weight(1f) gives the panes only the space left over, which keeps bottom() pinned below
        // them.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // saveableStateHolder keyed per segment: each tab keeps its own
            // composition state (scroll position, drafts) while only one shows.
            holder.SaveableStateProvider(state.segment.id) {
                // The provider is keyed by segment id, so each pane's saved state is restored when
                // its tab returns.
                when (state.segment) {
                    PanelSegment.COMMENTS -> comments()
                    PanelSegment.DOC -> document()
                }
            }
        }
        bottom()
    }
}

/**
 * The collapsed bottom sheet: just a grab handle, a tap target that opens the panel.
 */
@Composable
fun PanelPeekBar(onOpen: () -> Unit) {
    val openLabel = t("Open panel", "展开面板")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GloveTarget)
            .clickable(onClickLabel = openLabel, role = Role.Button, onClick = onOpen)
            .semantics { contentDescription = openLabel },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp, 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Pose.outline),
        )
    }
}

/**
 * Panel state keyed by [key]:
 *  - rememberSaveable keeps the segment and height;
 *  - the saveableStateHolder keeps each segment's own compose content;
 *  - SharedPreferences supplies the last-used segment for a fresh state.
 */
@Composable
fun rememberPanelController(key: Any): PanelController {
    val context = LocalContext.current
    // Private preferences under "player-panel". "panel-segment" holds the last-used segment id.
    val prefs = remember(context) { context.getSharedPreferences("player-panel", Context.MODE_PRIVATE) }
    // A restored state wins; otherwise start on the last-used segment.
    val state = rememberSaveable(key, stateSaver = PanelSaver) {
        mutableStateOf(
            PanelSheetState(segment = PanelSegment.fromId(prefs.getString("panel-segment", null))),
        )
    }
    // Wrapped in key(key) so a new key gets a fresh holder, and the other segments' saved content
    // is not carried over.
    val holder = key(key) { rememberSaveableStateHolder() }
    // Rebuilt whenever key or holder changes, so the controller never holds a holder from an
    // earlier key.
    return remember(key, holder) { PanelController(prefs, state, holder) }
}

/**
 * The panel slot. Closed, it leaves the page to [body] (index 0) on the phone
 * and shows nothing beside it. Open, it shows the panel with [body]'s comments
 * (index 1) and document (index 2) panes: as a bottom sheet sized to the
 * current detent, or as a side rail filling [modifier].
 */
@Composable
fun PanelSlot(
    ctl: PanelController,
    commentCount: Int,
    body: @Composable (Int, Modifier, Boolean) -> Unit,
    side: Boolean,
    modifier: Modifier,
    composer: ComposerController? = null,
) {
    val panel = ctl.shown()
    // Closed, the controller records no applied body height. The phone still shows the page body
    // (index 0), and the side rail shows nothing.
    if (!panel.open) {
        ctl.appliedBodyDp = 0
        if (!side) {
            body(0, Modifier, false)
        }
        return
    }
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // The side rail is sized by the caller's modifier, so the detent height is neither computed
    // nor written to appliedBodyDp.
    val bodyDp = if (side) {
        0
    } else {
        // The capped value is both recorded on the controller and used as the sheet height, so the
        // two always agree.
        ctl.cappedBody(panel.height, panelBodyHeightDp(panel.height, screenHeight))
            .also { ctl.appliedBodyDp = it }
    }
    PhonePanel(
        state = panel,
        commentCount = commentCount,
        onSelect = { ctl.set(panel.select(it)) },
        onCycle = { ctl.set(panel.cycle()) },
        onClose = { ctl.close() },
        onDrag = { up -> ctl.set(panel.dragged(up)) },
        modifier = if (side) modifier else Modifier.fillMaxWidth().height(bodyDp.dp),
        sheet = !side,
        holder = ctl.holder,
        segments = ctl.segments(),
        comments = { body(1, Modifier.fillMaxSize(), side) },
        document = { body(2, Modifier.fillMaxSize(), side) },
        bottom = { PanelComposer(composer) },
    )
}

@Composable
private fun PanelComposer(composer: ComposerController?) {
    // Shown only while the composer is open and its editor is not.
    if (composer != null && composer.open && !composer.editorOpen) {
        CommentComposer(composer, true)
    }
}
