/*
 * Builds the trim-mode screen parts: a top bar with cancel and done actions, a palette of
 * set-start, set-end and reset buttons above a range chip and a status line, and plain helpers
 * that format a trim range and compute new ranges. The composables keep no state of their own. The
 * caller passes in the texts and enabled flags and reacts to the callbacks. The range helpers pass
 * handle moves to moveHandle, and reset simply returns the bounds it was given.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.FirstPage
import androidx.compose.material.icons.rounded.LastPage
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Top bar shown while trimming: a cancel button, the centered title and a done button.
 */
@Composable
fun PhoneTrimNav(
    title: String,
    cancelEnabled: Boolean,
    doneEnabled: Boolean,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    // statusBarsPadding comes before height, so Pose.bar sizes only the content below the inset
    // and the bar's total height is the inset plus Pose.bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp)
            .height(Pose.bar),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before clickable makes the ripple circular. The description is set on the Box
        // and the Icon's is null, so the button is announced once.
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape)
                .clickable(
                    enabled = cancelEnabled,
                    role = Role.Button,
                    onClick = onCancel,
                )
                .semantics(mergeDescendants = false) { contentDescription = t("Cancel", "\u53d6\u6d88") },
            contentAlignment = Alignment.Center,
        ) {
            // The tint only shows the state; the disabled clickable is what actually blocks taps.
            Icon(
                Icons.Rounded.Close,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (cancelEnabled) Pose.textPrimary else Pose.textDisabled,
            )
        }
        // weight(1f) gives the title whatever width the two buttons leave. Because the buttons
        // differ in width, the text is centered in that leftover space rather than on the screen.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        // The 12dp padding sits outside the clip and clickable, so the tappable, rippling area is
        // 24dp narrower than the 72dp minimum width.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 72.dp)
                .padding(horizontal = 12.dp)
                .clip(CircleShape)
                .clickable(
                    enabled = doneEnabled,
                    role = Role.Button,
                    onClick = onDone,
                )
                .semantics(mergeDescendants = false) { contentDescription = t("Done", "\u5b8c\u6210") },
            contentAlignment = Alignment.Center,
        ) {
            // The same t call feeds both the visible label and the semantics description above.
            Text(
                t("Done", "\u5b8c\u6210"),
                color = if (doneEnabled) Pose.goldInk else Pose.textDisabled,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Palette under the trim timeline. The enabled flag gates all three action buttons, and reset also
 * needs canReset. The range and status strings are shown exactly as passed in.
 */
@Composable
fun PhoneTrimPalette(
    range: String,
    status: String,
    canReset: Boolean,
    enabled: Boolean,
    onSetIn: () -> Unit,
    onSetOut: () -> Unit,
    onReset: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(28.dp))
                .background(Pose.sunken)
                .border(1.5.dp, Pose.outline, RoundedCornerShape(28.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This indicator is not clickable. Marking it selected lets accessibility services
            // report trim as the active tool.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(Pose.selected)
                    .border(2.5.dp, Pose.primary, CircleShape)
                    .semantics(mergeDescendants = false) {
                        contentDescription = t("Trim", "\u526a\u8f91")
                        selected = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.ContentCut,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Pose.textPrimary,
                )
            }
            Separator()
            PaletteButton(
                Icons.Rounded.FirstPage,
                t("Start here", "\u4ece\u8fd9\u91cc\u5f00\u59cb"),
                enabled,
                onSetIn,
            )
            PaletteButton(
                Icons.Rounded.LastPage,
                t("End here", "\u5230\u6b64\u7ed3\u675f"),
                enabled,
                onSetOut,
            )
            Separator()
            // Reset is enabled only when both the palette and canReset allow it.
            PaletteButton(
                Icons.Rounded.RestartAlt,
                t("Reset range", "\u91cd\u7f6e\u8303\u56f4"),
                enabled && canReset,
                onReset,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Highlighted chip showing the range text on a gold background.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Pose.gold)
                .border(1.5.dp, Pose.goldEdge, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.ContentCut,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Pose.onGold,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                range,
                color = Pose.onGold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Kept to one line and ellipsized, so a long status never pushes the palette taller.
        Text(
            status,
            modifier = Modifier.padding(top = 4.dp),
            color = Pose.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Both endpoints are shown relative to startMs, while the kept length toMs - fromMs does not
 * depend on startMs. For example, fromMs = 1500, toMs = 4000, startMs = 1000 gives
 * tenthsClock(500), tenthsClock(3000) and keptText(2500). No clamping happens here, so a fromMs
 * before startMs passes a negative value on.
 */
fun trimRangeText(
    fromMs: Long,
    toMs: Long,
    startMs: Long = 0L,
): String =
    "${tenthsClock(fromMs - startMs)} – ${tenthsClock(toMs - startMs)} · ${keptText(toMs - fromMs)}"

/**
 * Moves the start handle to atMs within bounds. Any limiting of the result is left to moveHandle.
 */
fun trimSetIn(range: LongRange, atMs: Long, bounds: LongRange): LongRange =
    moveHandle(range, TrimHandle.START, atMs, bounds)

/**
 * Same as trimSetIn, but moves the end handle instead.
 */
fun trimSetOut(range: LongRange, atMs: Long, bounds: LongRange): LongRange =
    moveHandle(range, TrimHandle.END, atMs, bounds)

/**
 * Reset ignores the current range and returns the full bounds as the new range.
 */
fun trimReset(bounds: LongRange): LongRange = bounds

/**
 * Thin vertical divider, 1dp by 24dp, with 4dp of space on each side, grouping the palette
 * buttons.
 */
@Composable private fun Separator() {
    Box(Modifier.padding(horizontal = 4.dp).width(1.dp).height(24.dp).background(Pose.divider))
}

/**
 * Circular 44dp icon button. The description is on the clickable Box and the Icon's is null, so it
 * is announced once, and the tint follows enabled.
 */
@Composable private fun PaletteButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) Pose.textPrimary else Pose.textDisabled,
        )
    }
}
