/*
 * Reusable Compose controls for the pose screens: a round record button, a selectable chip, an
 * icon bar button with a long-press tooltip, a screen header row and viewfinder corner brackets.
 * Each control takes its state as parameters and reports taps through callbacks. The only state
 * held inside is BarIcon's remembered tooltip state and coroutine scope. Colours and most fixed
 * sizes come from the Pose theme object, and text styles come from MaterialTheme typography.
 */
package video.pose.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import video.pose.app.ui.theme.Pose

/** What the record button shows inside its ring. */
enum class RecordGlyph { NEUTRAL, DOT, SQUARE, COUNTDOWN }

/** Round record button: a ring on a circular well, with a countdown numeral
 *  or a dot/square glyph, a label and an optional detail line. [observed]
 *  paints the ring in the record colour while the square glyph is shown. */
@Composable
fun RecordButton(
    onClick: () -> Unit,
    glyph: RecordGlyph,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    diameter: Dp = 148.dp,
    observed: Boolean = false,
    countdown: Int? = null,
    detail: String? = null,
) {
    // The first matching branch wins, so disabled overrides every glyph; a disabled countdown
    // still gets the disabled ring. The record colour needs both SQUARE and observed, so SQUARE
    // with observed false falls through to the ordinary ring colour.
    val ringColor = when {
        !enabled -> Pose.recordRingDisabled
        glyph == RecordGlyph.COUNTDOWN -> Pose.primary
        glyph == RecordGlyph.SQUARE && observed -> Pose.recordDot
        else -> Pose.recordRing
    }
    // The countdown numeral and the non-countdown label both use this colour, so both dim together
    // when disabled.
    val labelColor = if (enabled) Pose.textPrimary else Pose.textDisabled
    Box(
        modifier
            .size(diameter)
            .clip(CircleShape)
            .background(Pose.recordWell)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas is the Box's first child, so the ring is drawn underneath the Column's glyph
        // and text. The 4dp padding insets the ring from the clipped well edge.
        Canvas(Modifier
            .fillMaxSize()
            .padding(4.dp)) {
            // Subtracting half the stroke keeps the whole stroke inside the canvas. With the
            // default 148dp diameter the canvas is 140dp, so the radius is 70 - 2.5 = 67.5dp and
            // the stroke spans 65dp to 70dp from the centre.
            val stroke = 5.dp.toPx()
            drawCircle(
                color = ringColor,
                radius = size.minDimension / 2 - stroke / 2,
                style = Stroke(width = stroke),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            when (glyph) {
                // NEUTRAL adds no glyph, so only the label and any detail are shown, centred in
                // the ring.
                RecordGlyph.NEUTRAL -> Unit
                // A null countdown renders as "0" rather than hiding the numeral.
                RecordGlyph.COUNTDOWN -> Text(
                    (countdown ?: 0).toString(),
                    color = labelColor,
                    style = MaterialTheme.typography.displayLarge,
                )
                RecordGlyph.DOT -> {
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(if (enabled) Pose.recordDot else Pose.textDisabled),
                    )
                    // The spacer separates the glyph from the label. The countdown branch has no
                    // spacer because its numeral is already large.
                    Spacer(Modifier.height(10.dp))
                }
                RecordGlyph.SQUARE -> {
                    Box(
                        Modifier
                            .size(26.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (enabled) Pose.recordDot else Pose.textDisabled),
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }
            // While counting down, the label is demoted to small secondary text so the numeral
            // dominates the button.
            Text(
                label,
                color = if (glyph == RecordGlyph.COUNTDOWN) Pose.textSecondary else labelColor,
                textAlign = TextAlign.Center,
                style = if (glyph == RecordGlyph.COUNTDOWN) {
                    MaterialTheme.typography.labelSmall
                } else {
                    MaterialTheme.typography.titleMedium
                },
            )
            // Only null omits the detail line; an empty string still adds an empty Text to the
            // column.
            if (detail != null) {
                Text(
                    detail,
                    color = Pose.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Choice chip: a pill inside a 48dp tap target. Selected fills with the
 *  primary tint, with an onTint border and label. */
@Composable
fun PoseChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Background and border depend only on selected, not on enabled, so a disabled chip keeps the
    // same fill and outline.
    val bg = if (selected) Pose.primaryTint else Pose.surface
    val border = if (selected) Pose.onTint else Pose.surfaceBorder
    // Selected is checked first, so a selected but disabled chip keeps the onTint label rather
    // than the disabled colour.
    val fg = when {
        selected -> Pose.onTint
        !enabled -> Pose.textDisabled
        else -> Pose.textSecondary
    }
    // The outer box holds the click handler and a 48dp minimum height. This keeps the tap target
    // at least that tall even when the inner pill's minimum, Pose.choiceChip, is smaller.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .heightIn(min = Pose.choiceChip)
                .clip(CircleShape)
                .background(bg)
                .border(BorderStroke(1.dp, border), CircleShape)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = fg,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** A 48dp bar button: the glyph is a 24dp icon centred in a 48dp hit
 *  target, with an optional [badge] placed by [badgeAlignment]. Tap runs
 *  [onClick]; long-press shows a plain tooltip with [tooltip]. The label is
 *  also its contentDescription. [active] tints a primary circle behind the
 *  glyph; [enabled] dims the glyph and disables the button. */
@Composable
fun BarIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Pose.textPrimary,
    tooltip: String = label,
    active: Boolean = false,
    enabled: Boolean = true,
    /** Where [badge] sits within the 48dp hit target. */
    badgeAlignment: Alignment = Alignment.BottomEnd,
    badge: (@Composable BoxScope.() -> Unit)? = null,
) {
    // The tooltip state is remembered per call site. The scope lets the non-suspending long-click
    // lambda call the suspending show().
    val tooltipState = rememberTooltipState()
    val scope = rememberCoroutineScope()
    // With enableUserInput false, TooltipBox does not react to gestures itself. The tooltip
    // appears only through the long-click handler below.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(tooltip) } },
        state = tooltipState,
        enableUserInput = false,
    ) {
        // The outer box fixes the 48dp size. The clickable box uses matchParentSize, so it fills
        // that area without changing the measured size. TopStart is the default alignment; only
        // the badge overrides it.
        Box(modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .combinedClickable(
                        enabled = enabled,
                        role = Role.Button,
                        onLongClick = { if (enabled) scope.launch { tooltipState.show() } },
                        onClick = onClick,
                    )
                    .semantics {
                        // The icon below passes a null description, so this label is the single
                        // accessible name for the button. selected is set only when active and is
                        // otherwise left unset.
                        contentDescription = label
                        if (active) selected = true
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The inner circle is sized by Pose.iconCircle. It gets the tinted fill only when
                // active, so an inactive button shows just the icon.
                Box(
                    Modifier
                        .size(Pose.iconCircle)
                        .clip(CircleShape)
                        .then(if (active) Modifier.background(Pose.primaryTint) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // The tint applies only while enabled; when disabled, the caller's tint is
                    // replaced by the disabled text colour.
                    Icon(icon, null, Modifier.size(24.dp), if (enabled) tint else Pose.textDisabled)
                }
            }
            // The badge is drawn after the clickable box, so it paints above it. Its position
            // inside the 48dp box is set by badgeAlignment.
            if (badge != null) {
                Box(Modifier.align(badgeAlignment)) { badge() }
            }
        }
    }
}

/** A screen title bar: optional back button, titleMedium title, and an
 *  optional trailing button. */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    trailingIcon: ImageVector? = null,
    onTrailing: (() -> Unit)? = null,
) {
    // The row grows beyond Pose.bar if its content is taller. The title's weight of 1f takes all
    // remaining width, which pushes the trailing button to the end.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Pose.bar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button and its 4dp gap appear only when onBack is given. Otherwise the title
        // starts at the row's leading edge.
        if (onBack != null) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.ArrowBack, t("Back", "返回"),
                    tint = Pose.textPrimary)
            }
            Spacer(Modifier.width(4.dp))
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The trailing button needs both an icon and a callback; if either is null, nothing is
        // drawn. No space is reserved in that case, so the title reaches the end of the row.
        if (trailingIcon != null && onTrailing != null) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onTrailing),
                contentAlignment = Alignment.Center,
            ) {
                // This icon has a null content description, unlike the back icon.
                Icon(trailingIcon, null, Modifier.size(24.dp),
                    Pose.textPrimary)
            }
        }
    }
}

/** Viewfinder corner brackets: four 6dp strokes with 24dp quadratic
 *  rounded corners, drawn at the bounds' corners. */
@Composable
fun ScannerBrackets(
    modifier: Modifier = Modifier,
    color: Color = Pose.primary,
) {
    Canvas(modifier) {
        // The arm length must stay at least r, or each straight segment would run backwards past
        // the curve. If the canvas is narrower or shorter than two arms (80dp), neighbouring
        // brackets overlap.
        val stroke = 6.dp.toPx()
        val arm = 40.dp.toPx()
        val r = 24.dp.toPx()
        val w = size.width
        val h = size.height
        // One path, lifted at each corner: each bracket is an arm along each
        // edge joined by a rounded corner.
        val path = Path().apply {
            // For the top-left bracket, the path goes from (0, 40dp) up to (0, 24dp), curves with
            // its control point at the corner to (24dp, 0), then runs to (40dp, 0). The other
            // three corners mirror this, proceeding clockwise.
            moveTo(0f, arm); lineTo(0f, r); quadraticBezierTo(0f, 0f, r, 0f); lineTo(arm, 0f)
            moveTo(w - arm, 0f); lineTo(w - r, 0f); quadraticBezierTo(w, 0f, w, r); lineTo(w, arm)
            moveTo(w, h - arm); lineTo(w, h - r); quadraticBezierTo(w, h, w - r, h); lineTo(w - arm, h)
            moveTo(arm, h); lineTo(r, h); quadraticBezierTo(0f, h, 0f, h - r); lineTo(0f, h - arm)
        }
        // The path lies on the canvas bounds, so half of the 6dp stroke falls outside the canvas
        // edge. Round caps extend each arm end by a further 3dp.
        drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}
