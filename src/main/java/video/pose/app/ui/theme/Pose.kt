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
    val black: Color = PoseTokens.black

    /** HUD pill backdrop — black at ~67% alpha. */
    val hudChip: Color = PoseTokens.black.copy(alpha = 0.667f)

    /** Primary ink — light-theme primary text. Stays on [PoseTokens.Light] and
     *  does not follow the active [colors]. */
    val ink: Color = PoseTokens.Light.ink1

    /**
     * The layout sizes are plain Dp values that ignore the theme, so non-composable code can read
     * them too.
     */
    val gutter: Dp = 16.dp
    val cardGap: Dp = 12.dp
    val sectionGap: Dp = 20.dp
    val cardRadius: Dp = 16.dp
    val sheetRadius: Dp = 20.dp
    /**
     * IconCircle and Row1 are both 44.dp, so an icon circle exactly fills a single-line row with
     * no vertical padding.
     */
    val iconCircle: Dp = 44.dp
    /**
     * ButtonHeight matches Bar at 48.dp, so a full-height button fits a sub-header bar without
     * clipping.
     */
    val buttonHeight: Dp = 48.dp
    /** Single-line list row (folder tile / action row). */
    val row1: Dp = 44.dp
    /** Two-line list row (name + meta). */
    val row2: Dp = 56.dp
    /** The square leading media tile on a row. */
    val rowThumb: Dp = 64.dp
    /** Path/metadata filter chip. */
    val chip: Dp = 28.dp
    /** Segmented-control choice chip/segment. */
    val choiceChip: Dp = 36.dp
    /** Sub-header bar height. */
    val bar: Dp = 48.dp
    /** Bottom tab bar height. */
    val tabBar: Dp = 56.dp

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
    val background: Color
        @Composable get() = colors.background
    val surface: Color
        @Composable get() = colors.surface
    /** The panel-boundary line — pairs with [surface]. */
    val surfaceBorder: Color
        @Composable get() = colors.surfaceBorder
    /**
     * Text or glyphs drawn on this fill should use OnPrimary, which is resolved from the same
     * palette.
     */
    val primary: Color
        @Composable get() = colors.primary
    /** Pressed/active [primary]. */
    val primaryPressed: Color
        @Composable get() = colors.primaryPressed
    /** Tinted [primary]. */
    val primaryTint: Color
        @Composable get() = colors.primaryTint
    /**
     * A label painted on this fill uses OnRecord from the same palette.
     */
    val recordDot: Color
        @Composable get() = colors.recordDot
    /** Recording-state arc colour. */
    val recordArc: Color
        @Composable get() = colors.recordArc
    /**
     * Status fills pair with OnStatus for their foreground.
     */
    val success: Color
        @Composable get() = colors.success
    val warning: Color
        @Composable get() = colors.warning
    val textPrimary: Color
        @Composable get() = colors.textPrimary
    val textSecondary: Color
        @Composable get() = colors.textSecondary
    val textDisabled: Color
        @Composable get() = colors.textDisabled
    val textTertiary: Color
        @Composable get() = colors.textTertiary
    /** Text drawn on a [hudChip] / dark scrim. */
    val onTint: Color
        @Composable get() = colors.onTint
    /** The foreground ON [primary]. */
    val onPrimary: Color
        @Composable get() = colors.onPrimary
    /** The label painted on the [recordDot] fill. */
    val onRecord: Color
        @Composable get() = colors.onRecord
    /** On-colour for [success] / [warning] status fills. */
    val onStatus: Color
        @Composable get() = colors.onStatus
    /** The letterbox fill around the recording keyline. */
    val recordWell: Color
        @Composable get() = colors.recordWell
    /** The recording keyline. */
    val recordRing: Color
        @Composable get() = colors.recordRing
    /** The recording keyline when recording is unavailable. */
    val recordRingDisabled: Color
        @Composable get() = colors.recordRingDisabled
    /** Pro badge pill fill. */
    val proBadgeBg: Color
        @Composable get() = colors.proBadgeBg
    /** Glyph/text ON a pro-badge pill. */
    val proBadgeText: Color
        @Composable get() = colors.proBadgeText
    val sunken: Color
        @Composable get() = colors.sunken
    val stage: Color
        @Composable get() = colors.stage
    val selected: Color
        @Composable get() = colors.selected
    /** The one outline colour, per theme — field/button/chip borders. */
    val outline: Color
        @Composable get() = colors.outline
    val divider: Color
        @Composable get() = colors.divider

    // ── Pro gold ─────────────────────────────────────────────────────────────
    /** The pro/selected accent. */
    val gold: Color
        @Composable get() = colors.gold
    /** The gold stroke. */
    val goldEdge: Color
        @Composable get() = colors.goldEdge
    /** Gold usable as a thin foreground on a light surface — never a fill
     *  underneath a glyph. */
    val goldInk: Color
        @Composable get() = colors.goldInk
    val goldTint: Color
        @Composable get() = colors.goldTint
    /** Label painted on a [gold] fill. */
    val onGold: Color
        @Composable get() = colors.onGold

    // ── Video caption chip ───────────────────────────────────────────────────
    val videoChip: Color
        @Composable get() = colors.videoChip
    val videoChipEdge: Color
        @Composable get() = colors.videoChipEdge
    /** Main text of the on-video caption. */
    val onVideo: Color
        @Composable get() = colors.onVideo
    /** Secondary lines of the on-video caption. */
    val onVideo2: Color
        @Composable get() = colors.onVideo2

    // ── Caption plate over camera / stage imagery ────────────────────────────
    val captionPlate: Color
        @Composable get() = colors.captionPlate
    /** Text on the caption plate. */
    val onCaption: Color
        @Composable get() = colors.onCaption

    // ── Role names read by screens, each an alias of a colour above ──────────
    /** Destructive actions (delete, remove). */
    val danger: Color
        @Composable get() = colors.recordDot
    val brand: Color
        @Composable get() = colors.primary
    val accent: Color
        @Composable get() = colors.gold
    val softBlue: Color
        @Composable get() = colors.primary
    val primarySoft: Color
        @Composable get() = colors.primaryTint
    /** A glyph over a camera tile. */
    val onAvatar: Color
        @Composable get() = colors.onVideo
    val surfaceCard: Color
        @Composable get() = colors.surface
}
