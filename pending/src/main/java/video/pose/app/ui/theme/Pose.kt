package video.pose.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The palette plus the handful of layout constants every screen shares. Access
 * colours through [colors] so the light/dark pair stays coherent.
 */
object Pose {
    /** Camera / stage black — applied unconditionally. */
    val Black: Color = PoseTokens.black

    /** HUD pill backdrop — black at ~67% alpha. */
    val HudChip: Color = PoseTokens.black.copy(alpha = 0.667f)

    /** Primary ink — light-theme primary text. Stays on [PoseTokens.Light] and
     *  does not follow the active [colors]. */
    val Ink: Color = PoseTokens.Light.ink1

    /**
     * The layout sizes are plain Dp values that ignore the theme, so non-composable code can read
     * them too.
     */
    val Gutter: Dp = 16.dp
    val CardGap: Dp = 12.dp
    val SectionGap: Dp = 20.dp
    val CardRadius: Dp = 16.dp
    val SheetRadius: Dp = 20.dp
    /**
     * IconCircle and Row1 are both 44.dp, so an icon circle exactly fills a single-line row with
     * no vertical padding.
     */
    val IconCircle: Dp = 44.dp
    /**
     * ButtonHeight matches Bar at 48.dp, so a full-height button fits a sub-header bar without
     * clipping.
     */
    val ButtonHeight: Dp = 48.dp
    /** Single-line list row (folder tile / action row). */
    val Row1: Dp = 44.dp
    /** Two-line list row (name + meta). */
    val Row2: Dp = 56.dp
    /** The square leading media tile on a row. */
    val RowThumb: Dp = 64.dp
    /** Path/metadata filter chip. */
    val Chip: Dp = 28.dp
    /** Segmented-control choice chip/segment. */
    val ChoiceChip: Dp = 36.dp
    /** Sub-header bar height. */
    val Bar: Dp = 48.dp
    /** Bottom tab bar height. */
    val TabBar: Dp = 56.dp

    // ── Theme-dependent colours (follow LocalPoseColors) ─────────────────────
    val colors: PoseColors
        /**
         * Each read resolves the nearest provided LocalPoseColors, so the getter only works inside
         * a composition. Callers that read it recompose when the provided palette changes. Copying
         * a colour into a plain field would freeze it at the theme active when it was read.
         */
        @Composable get() = LocalPoseColors.current

    /**
     * Every getter from here down goes through colors. Each one carries the same composable-only
     * rule and follows a theme switch, unlike Black, HudChip and Ink above.
     */
    val Background: Color
        @Composable get() = colors.background
    val Surface: Color
        @Composable get() = colors.surface
    /** The panel-boundary line — pairs with [Surface]. */
    val SurfaceBorder: Color
        @Composable get() = colors.surfaceBorder
    /**
     * Text or glyphs drawn on this fill should use OnPrimary, which is resolved from the same
     * palette.
     */
    val Primary: Color
        @Composable get() = colors.primary
    /** Pressed/active [Primary]. */
    val PrimaryPressed: Color
        @Composable get() = colors.primaryPressed
    /** Tinted [Primary]. */
    val PrimaryTint: Color
        @Composable get() = colors.primaryTint
    /**
     * A label painted on this fill uses OnRecord from the same palette.
     */
    val RecordDot: Color
        @Composable get() = colors.recordDot
    /** Recording-state arc colour. */
    val RecordArc: Color
        @Composable get() = colors.recordArc
    /**
     * Status fills pair with OnStatus for their foreground.
     */
    val Success: Color
        @Composable get() = colors.success
    val Warning: Color
        @Composable get() = colors.warning
    val TextPrimary: Color
        @Composable get() = colors.textPrimary
    val TextSecondary: Color
        @Composable get() = colors.textSecondary
    val TextDisabled: Color
        @Composable get() = colors.textDisabled
    val TextTertiary: Color
        @Composable get() = colors.textTertiary
    /** Text drawn on a [HudChip] / dark scrim. */
    val OnTint: Color
        @Composable get() = colors.onTint
    /** The foreground ON [Primary]. */
    val OnPrimary: Color
        @Composable get() = colors.onPrimary
    /** The label painted on the [RecordDot] fill. */
    val OnRecord: Color
        @Composable get() = colors.onRecord
    /** On-colour for [Success] / [Warning] status fills. */
    val OnStatus: Color
        @Composable get() = colors.onStatus
    /** The letterbox fill around the recording keyline. */
    val RecordWell: Color
        @Composable get() = colors.recordWell
    /** The recording keyline. */
    val RecordRing: Color
        @Composable get() = colors.recordRing
    /** The recording keyline when recording is unavailable. */
    val RecordRingDisabled: Color
        @Composable get() = colors.recordRingDisabled
    /** Pro badge pill fill. */
    val ProBadgeBg: Color
        @Composable get() = colors.proBadgeBg
    /** Glyph/text ON a pro-badge pill. */
    val ProBadgeText: Color
        @Composable get() = colors.proBadgeText
    val Sunken: Color
        @Composable get() = colors.sunken
    val Stage: Color
        @Composable get() = colors.stage
    val Selected: Color
        @Composable get() = colors.selected
    /** The one outline colour, per theme — field/button/chip borders. */
    val Outline: Color
        @Composable get() = colors.outline
    val Divider: Color
        @Composable get() = colors.divider

    // ── Pro gold ─────────────────────────────────────────────────────────────
    /** The pro/selected accent. */
    val Gold: Color
        @Composable get() = colors.gold
    /** The gold stroke. */
    val GoldEdge: Color
        @Composable get() = colors.goldEdge
    /** Gold usable as a thin foreground on a light surface — never a fill
     *  underneath a glyph. */
    val GoldInk: Color
        @Composable get() = colors.goldInk
    val GoldTint: Color
        @Composable get() = colors.goldTint
    /** Label painted on a [Gold] fill. */
    val OnGold: Color
        @Composable get() = colors.onGold

    // ── Video caption chip ───────────────────────────────────────────────────
    val VideoChip: Color
        @Composable get() = colors.videoChip
    val VideoChipEdge: Color
        @Composable get() = colors.videoChipEdge
    /** Main text of the on-video caption. */
    val OnVideo: Color
        @Composable get() = colors.onVideo
    /** Secondary lines of the on-video caption. */
    val OnVideo2: Color
        @Composable get() = colors.onVideo2

    // ── Caption plate over camera / stage imagery ────────────────────────────
    val CaptionPlate: Color
        @Composable get() = colors.captionPlate
    /** Text on the caption plate. */
    val OnCaption: Color
        @Composable get() = colors.onCaption
}
