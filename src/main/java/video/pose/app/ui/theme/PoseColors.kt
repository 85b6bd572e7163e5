/*
 * Maps the raw Light and Dark token palettes in PoseTokens onto semantic color roles, so UI code
 * reads roles such as primary, textSecondary or recordRing instead of raw tokens. The constructor
 * is private, so the light and dark instances in the companion are the only two PoseColors that
 * exist, and callers choose between them, with isLight telling which one they hold. Several roles
 * point at the same token, so changing one token in PoseTokens can recolor more than one role. The
 * @Immutable annotation tells Compose that these values never change after construction.
 */
package video.pose.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 颜色语义 Tokens:[PoseTokens] 中 Light / Dark 两套 palette 的语义别名。
 * 界面代码通过语义名读色(colors.Primary / colors.Surface / colors.TextPrimary ...)。
 */
@Immutable
class PoseColors private constructor(
    /** 是否亮主题 */
    val isLight: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceBorder: Color,
    val primary: Color,
    val primaryPressed: Color,
    /** 主色浅铺底 */
    val primaryTint: Color,
    /** 录制点色 */
    val recordDot: Color,
    /** 录制弧色 */
    val recordArc: Color,
    /** 成功状态色 */
    val success: Color,
    /** 预警状态色 */
    val warning: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textDisabled: Color,
    /** 第三层文本 */
    val textTertiary: Color,
    /** 主色浅铺底上的前景色 */
    val onTint: Color,
    /** 主色实心底上的前景色 */
    val onPrimary: Color,
    /** 录制色实心底上的前景色 */
    val onRecord: Color,
    /** 状态色实心底上的前景色 */
    val onStatus: Color,
    /** 录制按钮底 */
    val recordWell: Color,
    /** 录制按钮外圈环 */
    val recordRing: Color,
    /** 禁用时的录制按钮外圈环 */
    val recordRingDisabled: Color,
    val proBadgeBg: Color,
    val proBadgeText: Color,
    /** 标识色 */
    val identity: List<Color>,
    /** 凹陷底 */
    val sunken: Color,
    /** 视频舞台底 */
    val stage: Color,
    /** 选中填充 */
    val selected: Color,
    /** 描边 */
    val outline: Color,
    /** 分隔线 */
    val divider: Color,
    /** 品牌金 */
    val gold: Color,
    val goldEdge: Color,
    val goldInk: Color,
    /** 金色浅铺底 */
    val goldTint: Color,
    val onGold: Color,
    /** 示意视频块底 */
    val videoChip: Color,
    /** 示意视频块边 */
    val videoChipEdge: Color,
    /** 示意块上的前景色 */
    val onVideo: Color,
    /** 示意块上的第二前景色 */
    val onVideo2: Color,
    /** 字幕牌底 */
    val captionPlate: Color,
    /** 字幕牌上的文字 */
    val onCaption: Color,
    /** 遮罩 */
    val scrim: Color,
    val shadow: Color,
) {
    /**
     * Both palettes are built once, when the companion is first used, and the same instances are
     * shared from then on.
     */
    companion object {
        /**
         * Builds the light palette from PoseTokens.Light, mostly by name, with some roles sharing
         * tokens. surfaceBorder, recordRing and outline all use the outline token. recordArc and
         * warning both use warning. onStatus reuses onRecord, so text on status fills matches text
         * on record fills. proBadgeBg and proBadgeText reuse primaryTint and onPrimaryTint, and
         * recordWell uses surface. The identity colors come from the LightIdentity list rather
         * than a single token.
         */
        val light = PoseColors(
            isLight = true,
            background = PoseTokens.Light.background,
            surface = PoseTokens.Light.surface,
            surfaceBorder = PoseTokens.Light.outline,
            primary = PoseTokens.Light.primary,
            primaryPressed = PoseTokens.Light.primaryPressed,
            primaryTint = PoseTokens.Light.primaryTint,
            recordDot = PoseTokens.Light.record,
            recordArc = PoseTokens.Light.warning,
            success = PoseTokens.Light.success,
            warning = PoseTokens.Light.warning,
            textPrimary = PoseTokens.Light.ink1,
            textSecondary = PoseTokens.Light.ink2,
            textDisabled = PoseTokens.Light.inkDisabled,
            textTertiary = PoseTokens.Light.ink3,
            onTint = PoseTokens.Light.onPrimaryTint,
            onPrimary = PoseTokens.Light.onPrimary,
            onRecord = PoseTokens.Light.onRecord,
            onStatus = PoseTokens.Light.onRecord,
            recordWell = PoseTokens.Light.surface,
            recordRing = PoseTokens.Light.outline,
            recordRingDisabled = PoseTokens.Light.divider,
            proBadgeBg = PoseTokens.Light.primaryTint,
            proBadgeText = PoseTokens.Light.onPrimaryTint,
            identity = LightIdentity,
            sunken = PoseTokens.Light.sunken,
            stage = PoseTokens.Light.stage,
            selected = PoseTokens.Light.selected,
            outline = PoseTokens.Light.outline,
            divider = PoseTokens.Light.divider,
            gold = PoseTokens.Light.gold,
            goldEdge = PoseTokens.Light.goldEdge,
            goldInk = PoseTokens.Light.goldInk,
            goldTint = PoseTokens.Light.goldTint,
            onGold = PoseTokens.Light.onGold,
            videoChip = PoseTokens.Light.videoChip,
            videoChipEdge = PoseTokens.Light.videoChipEdge,
            onVideo = PoseTokens.Light.onVideo,
            onVideo2 = PoseTokens.Light.onVideo2,
            captionPlate = PoseTokens.Light.captionPlate,
            onCaption = PoseTokens.Light.onCaption,
            scrim = PoseTokens.Light.scrim,
            shadow = PoseTokens.Light.shadow,
        )

        /**
         * Builds the dark palette from PoseTokens.Dark, with the same role-to-token pairs as light
         * except two. recordWell takes the videoChip token instead of surface, and identity comes
         * from DarkIdentity. The constructor has no default values, so a new role must be added to
         * both the light and dark instances, or the class will not compile.
         */
        val dark = PoseColors(
            isLight = false,
            background = PoseTokens.Dark.background,
            surface = PoseTokens.Dark.surface,
            surfaceBorder = PoseTokens.Dark.outline,
            primary = PoseTokens.Dark.primary,
            primaryPressed = PoseTokens.Dark.primaryPressed,
            primaryTint = PoseTokens.Dark.primaryTint,
            recordDot = PoseTokens.Dark.record,
            recordArc = PoseTokens.Dark.warning,
            success = PoseTokens.Dark.success,
            warning = PoseTokens.Dark.warning,
            textPrimary = PoseTokens.Dark.ink1,
            textSecondary = PoseTokens.Dark.ink2,
            textDisabled = PoseTokens.Dark.inkDisabled,
            textTertiary = PoseTokens.Dark.ink3,
            onTint = PoseTokens.Dark.onPrimaryTint,
            onPrimary = PoseTokens.Dark.onPrimary,
            onRecord = PoseTokens.Dark.onRecord,
            onStatus = PoseTokens.Dark.onRecord,
            recordWell = PoseTokens.Dark.videoChip,
            recordRing = PoseTokens.Dark.outline,
            recordRingDisabled = PoseTokens.Dark.divider,
            proBadgeBg = PoseTokens.Dark.primaryTint,
            proBadgeText = PoseTokens.Dark.onPrimaryTint,
            identity = DarkIdentity,
            sunken = PoseTokens.Dark.sunken,
            stage = PoseTokens.Dark.stage,
            selected = PoseTokens.Dark.selected,
            outline = PoseTokens.Dark.outline,
            divider = PoseTokens.Dark.divider,
            gold = PoseTokens.Dark.gold,
            goldEdge = PoseTokens.Dark.goldEdge,
            goldInk = PoseTokens.Dark.goldInk,
            goldTint = PoseTokens.Dark.goldTint,
            onGold = PoseTokens.Dark.onGold,
            videoChip = PoseTokens.Dark.videoChip,
            videoChipEdge = PoseTokens.Dark.videoChipEdge,
            onVideo = PoseTokens.Dark.onVideo,
            onVideo2 = PoseTokens.Dark.onVideo2,
            captionPlate = PoseTokens.Dark.captionPlate,
            onCaption = PoseTokens.Dark.onCaption,
            scrim = PoseTokens.Dark.scrim,
            shadow = PoseTokens.Dark.shadow,
        )
    }
}
