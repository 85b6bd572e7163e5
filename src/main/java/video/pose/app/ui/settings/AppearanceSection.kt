/*
 * Builds the appearance settings block: a heading, a row of three theme cards for light, dark and
 * automatic, and a footnote. The caller passes the current AppTheme and a callback; a card only
 * reports its value through the callback, so the highlighted card changes only when the caller
 * passes a new choice back in. Each card draws a small mock screen in fixed PoseColors palettes,
 * so it looks the same whichever theme is active, while borders and text use the live Pose theme.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.AppTheme
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseColors
import video.pose.app.ui.theme.SelectableTile
import video.pose.app.ui.theme.controlEdge
import video.pose.app.ui.t

/**
 * Stateless: a tap calls onChoose with that card's AppTheme, and the caller must feed the new
 * choice back for the selection to move. Width is capped at 560.dp but fills narrower parents.
 */
@Composable
fun AppearanceSection(choice: AppTheme, onChoose: (AppTheme) -> Unit) {
    Column(
        Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(top = 8.dp),
    ) {
        Text(
            t("Appearance", "外观").uppercase(),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            color = Pose.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )

        // IntrinsicSize.Max sizes the row to its tallest card, and each card's fillMaxHeight
        // stretches it to that height, so the three tiles stay equal even when one label wraps;
        // selectableGroup groups the tiles as one set of options for accessibility.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Max).selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each card gets weight 1f, so the row's width, minus two 8.dp gaps, is split into
            // three equal columns.
            ThemeCard(
                t("Light", "浅色"),
                Icons.Rounded.LightMode,
                AppTheme.LIGHT,
                choice,
                onChoose,
                Modifier.weight(1f),
            )
            ThemeCard(
                t("Dark", "深色"),
                Icons.Rounded.DarkMode,
                AppTheme.DARK,
                choice,
                onChoose,
                Modifier.weight(1f),
            )
            ThemeCard(
                t("Auto", "自动"),
                Icons.Rounded.Contrast,
                AppTheme.AUTO,
                choice,
                onChoose,
                Modifier.weight(1f),
            )
        }

        Text(
            t(
                "Auto follows each device's system setting. Saved to your account.",
                "自动跟随每台设备的系统设置，并保存到你的账号。",
            ),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Lays out, top to bottom, a preview, an icon and label heading, and a radio dot. The card counts
 * as selected when choice equals value.
 */
@Composable
private fun ThemeCard(
    label: String,
    icon: ImageVector,
    value: AppTheme,
    choice: AppTheme,
    onChoose: (AppTheme) -> Unit,
    modifier: Modifier,
) {
    val selected = choice == value
    SelectableTile(
        selected = selected,
        onClick = { onChoose(value) },
        modifier = modifier.fillMaxHeight(),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (value) {
                // The automatic preview is a single bordered, rounded frame split into equal light
                // and dark halves. Clipping the whole row, rather than each half, keeps the
                // rounded corners on the outer edge only.
                AppTheme.AUTO -> Row(
                    Modifier
                        .fillMaxWidth()
                        .height(PreviewHeight)
                        .clip(RoundedCornerShape(10.dp))
                        .border(controlEdge, Pose.outline, RoundedCornerShape(10.dp)),
                ) {
                    // fillMaxHeight lets PreviewBody's fillMaxSize cover the full PreviewHeight in
                    // each half.
                    Box(Modifier.weight(1f).fillMaxHeight()) { PreviewBody(PoseColors.light) }
                    Box(Modifier.weight(1f).fillMaxHeight()) { PreviewBody(PoseColors.dark) }
                }
                AppTheme.LIGHT -> SchemePreview(PoseColors.light, Modifier.fillMaxWidth())
                AppTheme.DARK -> SchemePreview(PoseColors.dark, Modifier.fillMaxWidth())
            }
            // weight keeps the heading row one height regardless of label or whether a card's
            // caption wraps, so the selection dots below line up across the three cards.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the label text beside the icon already names
                // the card.
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Pose.textPrimary,
                )
                Text(
                    label,
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
            RadioDot(selected)
        }
    }
}

/**
 * Shared by the split automatic preview and SchemePreview, so every card's preview is the same
 * height.
 */
private val PreviewHeight = 72.dp

/**
 * Frames PreviewBody at PreviewHeight with a 10.dp rounded clip and an outline border. The outline
 * comes from the active theme, not from colors, so all frames match the current UI.
 */
@Composable
private fun SchemePreview(colors: PoseColors, modifier: Modifier) {
    Box(
        modifier
            .height(PreviewHeight)
            .clip(RoundedCornerShape(10.dp))
            .border(controlEdge, Pose.outline, RoundedCornerShape(10.dp)),
    ) {
        PreviewBody(colors)
    }
}

/**
 * Draws a mock screen from the given palette: a background fill with a 24.dp surface bar along the
 * bottom that holds two short text-colored strokes around a gold dot. It only reads colors, so one
 * palette renders the same under any app theme.
 */
@Composable
private fun PreviewBody(colors: PoseColors) {
    Box(Modifier.fillMaxSize().background(colors.background)) {
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(24.dp)
                .background(colors.surface),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(10.dp).height(2.dp).background(colors.textPrimary))
            Box(Modifier.size(10.dp).clip(CircleShape).background(colors.gold))
            Box(Modifier.width(10.dp).height(2.dp).background(colors.textPrimary))
        }
    }
}

/**
 * A 20.dp ring drawn in primary when selected and in outline otherwise; when selected, a 10.dp
 * primary dot is centered inside it.
 */
@Composable
private fun RadioDot(selected: Boolean) {
    Box(
        Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (selected) Pose.primary else Pose.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(Pose.primary))
    }
}
