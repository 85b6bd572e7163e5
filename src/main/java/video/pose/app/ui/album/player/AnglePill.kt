package video.pose.app.ui.album.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Horizontal space the pill spends besides its caption: padding on both
 *  sides, the 18 dp icon and the 6 dp gap. */
private val PillChrome = 12.dp * 2 + 18.dp + 6.dp
val PillCaptionMin = 72.dp
val PillExpandedBarMin = 48.dp + 48.dp + 16.dp
/**
 * 112 dp for the bar plus 96 dp, 208 dp in all.
 */
val PillExpandedStartMin = PillExpandedBarMin + 96.dp
/** Widest caption, in CJK character widths. */
const val PillMaxChars = 10
/** Narrowest room, in CJK character widths, that still shows the angle's name. */
const val PillMinChars = 6

/** Top-row widths for the speed control and the angle pill, measured from the
 *  labels that will be drawn and never below the glove target. */
@Composable
fun rememberTopRowMetrics(speedFace: String, angleCount: Int): TopRowMetrics {
    val style = MaterialTheme.typography.labelLarge
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(style, density, speedFace, angleCount) {
        val speedWidth = with(density) { measurer.measure(speedFace, style).size.width.toDp() }
        val angleWidth = with(density) {
            // Both sides use the total, the widest counter the pill can show: with 12 angles it
            // measures "12/12".
            measurer.measure("$angleCount/$angleCount", style).size.width.toDp()
        }
        TopRowMetrics(
            maxOf(GloveTarget, 28.dp + 6.dp + 18.dp + speedWidth),
            maxOf(GloveTarget, PillChrome + angleWidth),
        )
    }
}

fun anglePillShown(ui: MobilePlayerUi): Boolean =
    anglePillShown(ui.angles.size, ui.recording, ui.voiceover != null)

/** Shown for two or more angles, hidden while recording or while a voiceover plays. */
fun anglePillShown(angleCount: Int, recording: Boolean, voiceoverPlaying: Boolean): Boolean =
    angleCount >= 2 && !recording && !voiceoverPlaying

/** Two angles toggle directly; three or more open a list. */
fun angleTapTarget(ui: MobilePlayerUi): String? =
    if (ui.angles.size == 2) {
        // The other angle is returned only if it can play; null here disables the pill unless the
        // blocked handler applies.
        ui.angles.firstOrNull { it.id != ui.playingAngle && it.playable }?.id
    } else {
        // Null makes a tap open the list instead of switching.
        null
    }

/** Enabled when the angle may be chosen and another playable angle exists. */
fun anglePillEnabled(ui: MobilePlayerUi): Boolean =
    ui.canChooseAngle && if (ui.angles.size == 2) angleTapTarget(ui) != null
    else ui.angles.any { it.id != ui.playingAngle && it.playable }

@Composable
fun AnglePill(ui: MobilePlayerUi, sheets: MobileSheets) {
    // The return skips the remembered state, so hiding the pill drops it and the list comes back
    // closed.
    if (!anglePillShown(ui)) return
    var menu by remember { mutableStateOf(false) }
    // Lets the sheets know while the angle list is open.
    DisposableEffect(menu) {
        sheets.angleList = menu
        // Clearing on dispose means the flag also drops when the pill leaves composition, for
        // example when recording starts with the list open.
        onDispose { sheets.angleList = false }
    }
    // A missing playing angle gives -1 here; clamping to 0 makes the counter read "1/n" and the
    // name fall back to the first angle, which exists because the pill needs two or more angles.
    val current = ui.angles.indexOfFirst { it.id == ui.playingAngle }.coerceAtLeast(0)
    val currentName = ui.angles.getOrNull(current)?.name.orEmpty()
    val single = angleTapTarget(ui)
    val enabled = anglePillEnabled(ui)
    // Back closes the open list.
    BackHandler(menu) { menu = false }
    val style = MaterialTheme.typography.labelLarge
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val textColor = if (enabled) Pose.onVideo else Pose.textDisabled
    // Choosing is allowed but no other angle can play: a tap reports why instead.
    val blockedOnly = ui.canChooseAngle && !enabled
    BoxWithConstraints(
        Modifier
            .glove()
            .clip(RoundedCornerShape(24.dp))
            .clickable(enabled = enabled || (blockedOnly && ui.onAngleBlocked != null), role = Role.Button) {
                // The disabled check comes first, so a blocked tap only reports and never switches
                // or opens the list.
                when {
                    !enabled -> ui.onAngleBlocked?.invoke()
                    single != null -> ui.onAngle(single)
                    else -> menu = true
                }
            }
            .semantics {
                contentDescription = t(
                    "Camera: {name}. Switch angle",
                    "机位:{name}。切换机位",
                    "name" to currentName,
                )
                if (blockedOnly) stateDescription =
                    t("Not on this phone", "此手机不支持")
            },
        contentAlignment = Alignment.Center,
    ) {
        // Below six character widths of room the pill shows the `n/total`
        // counter instead of the name.
        val room = maxWidth - PillChrome
        // Cached per style and density only; the room comes from maxWidth on each pass, so the
        // name-or-counter choice follows width changes without re-measuring.
        val (captionMin, captionMax) = remember(style, density) {
            fun width(chars: Int) = with(density) {
                measurer.measure("国".repeat(chars), style).size.width.toDp()
            }
            width(PillMinChars) to width(PillMaxChars)
        }
        Row(
            Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Pose.videoChip)
                .border(1.5.dp, if (enabled) Pose.videoChipEdge else Pose.divider, RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Videocam,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = textColor,
            )
            // The name needs to be non-blank and fit at least six glyph widths; otherwise the
            // counter is shown, e.g. "2/3" for the second of three angles.
            val caption = currentName.isNotBlank() && room >= captionMin
            Text(
                if (caption) currentName else "${current + 1}/${ui.angles.size}",
                // A shown name is capped at the room left or ten character widths.
                if (caption) Modifier.widthIn(max = minOf(room, captionMax))
                else Modifier,
                color = textColor,
                style = style,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // Every angle is listed, and unplayable ones are disabled; picking a row closes the list
        // before switching.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            ui.angles.forEach { row ->
                DropdownMenuItem(
                    text = {
                        Text(
                            row.name,
                            color = if (row.playable) Color.Unspecified else Pose.textDisabled,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    },
                    onClick = { menu = false; ui.onAngle(row.id) },
                    trailingIcon = {
                        if (row.id == ui.playingAngle) {
                            Icon(Icons.Rounded.Check, contentDescription = null)
                        }
                    },
                    enabled = row.playable,
                )
            }
        }
    }
}
