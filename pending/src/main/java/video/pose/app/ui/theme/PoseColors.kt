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
    val Background: Color,
    val Surface: Color,
    val SurfaceBorder: Color,
    val Primary: Color,
    val PrimaryPressed: Color,
    /** 主色浅铺底 */
    val PrimaryTint: Color,
    /** 录制点色 */
    val RecordDot: Color,
    /** 录制弧色 */
    val RecordArc: Color,
    /** 成功状态色 */
    val Success: Color,
    /** 预警状态色 */
    val Warning: Color,
    val TextPrimary: Color,
    val TextSecondary: Color,
    val TextDisabled: Color,
    /** 第三层文本 */
    val TextTertiary: Color,
    /** 主色浅铺底上的前景色 */
    val OnTint: Color,
    /** 主色实心底上的前景色 */
    val OnPrimary: Color,
    /** 录制色实心底上的前景色 */
    val OnRecord: Color,
    /** 状态色实心底上的前景色 */
    val OnStatus: Color,
    /** 录制按钮底 */
    val RecordWell: Color,
    /** 录制按钮外圈环 */
    val RecordRing: Color,
    /** 禁用时的录制按钮外圈环 */
    val RecordRingDisabled: Color,
    val ProBadgeBg: Color,
    val ProBadgeText: Color,
    /** 标识色 */
    val identity: List<Color>,
    /** 凹陷底 */
    val Sunken: Color,
    /** 视频舞台底 */
    val Stage: Color,
    /** 选中填充 */
    val Selected: Color,
    /** 描边 */
    val Outline: Color,
    /** 分隔线 */
    val Divider: Color,
    /** 品牌金 */
    val Gold: Color,
    val GoldEdge: Color,
    val GoldInk: Color,
    /** 金色浅铺底 */
    val GoldTint: Color,
    val OnGold: Color,
    /** 示意视频块底 */
    val VideoChip: Color,
    /** 示意视频块边 */
    val VideoChipEdge: Color,
    /** 示意块上的前景色 */
    val OnVideo: Color,
    /** 示意块上的第二前景色 */
    val OnVideo2: Color,
    /** 字幕牌底 */
    val CaptionPlate: Color,
    /** 字幕牌上的文字 */
    val OnCaption: Color,
    /** 遮罩 */
    val Scrim: Color,
    val Shadow: Color,
) {
    companion object {
        /**
         * Several roles share one token, so editing a token changes them together. SurfaceBorder,
         * RecordRing and Outline all take outline. RecordArc and Warning both take warning.
         * OnRecord and OnStatus both take onRecord. ProBadgeBg and PrimaryTint share primaryTint,
         * and ProBadgeText and OnTint share onPrimaryTint. RecordWell takes surface here.
         */
        val light = PoseColors(
            isLight = true,
            Background = PoseTokens.Light.background,
            Surface = PoseTokens.Light.surface,
            SurfaceBorder = PoseTokens.Light.outline,
            Primary = PoseTokens.Light.primary,
            PrimaryPressed = PoseTokens.Light.primaryPressed,
            PrimaryTint = PoseTokens.Light.primaryTint,
            RecordDot = PoseTokens.Light.record,
            RecordArc = PoseTokens.Light.warning,
            Success = PoseTokens.Light.success,
            Warning = PoseTokens.Light.warning,
            TextPrimary = PoseTokens.Light.ink1,
            TextSecondary = PoseTokens.Light.ink2,
            TextDisabled = PoseTokens.Light.inkDisabled,
            TextTertiary = PoseTokens.Light.ink3,
            OnTint = PoseTokens.Light.onPrimaryTint,
            OnPrimary = PoseTokens.Light.onPrimary,
            OnRecord = PoseTokens.Light.onRecord,
            OnStatus = PoseTokens.Light.onRecord,
            RecordWell = PoseTokens.Light.surface,
            RecordRing = PoseTokens.Light.outline,
            RecordRingDisabled = PoseTokens.Light.divider,
            ProBadgeBg = PoseTokens.Light.primaryTint,
            ProBadgeText = PoseTokens.Light.onPrimaryTint,
            identity = LightIdentity,
            Sunken = PoseTokens.Light.sunken,
            Stage = PoseTokens.Light.stage,
            Selected = PoseTokens.Light.selected,
            Outline = PoseTokens.Light.outline,
            Divider = PoseTokens.Light.divider,
            Gold = PoseTokens.Light.gold,
            GoldEdge = PoseTokens.Light.goldEdge,
            GoldInk = PoseTokens.Light.goldInk,
            GoldTint = PoseTokens.Light.goldTint,
            OnGold = PoseTokens.Light.onGold,
            VideoChip = PoseTokens.Light.videoChip,
            VideoChipEdge = PoseTokens.Light.videoChipEdge,
            OnVideo = PoseTokens.Light.onVideo,
            OnVideo2 = PoseTokens.Light.onVideo2,
            CaptionPlate = PoseTokens.Light.captionPlate,
            OnCaption = PoseTokens.Light.onCaption,
            Scrim = PoseTokens.Light.scrim,
            Shadow = PoseTokens.Light.shadow,
        )

        /**
         * This uses the same role-to-token mapping as light, drawn from the Dark tokens. The one
         * exception is RecordWell, which takes videoChip instead of surface. The constructor has
         * no default values, so a new role will not compile until it is added to both palettes.
         */
        val dark = PoseColors(
            isLight = false,
            Background = PoseTokens.Dark.background,
            Surface = PoseTokens.Dark.surface,
            SurfaceBorder = PoseTokens.Dark.outline,
            Primary = PoseTokens.Dark.primary,
            PrimaryPressed = PoseTokens.Dark.primaryPressed,
            PrimaryTint = PoseTokens.Dark.primaryTint,
            RecordDot = PoseTokens.Dark.record,
            RecordArc = PoseTokens.Dark.warning,
            Success = PoseTokens.Dark.success,
            Warning = PoseTokens.Dark.warning,
            TextPrimary = PoseTokens.Dark.ink1,
            TextSecondary = PoseTokens.Dark.ink2,
            TextDisabled = PoseTokens.Dark.inkDisabled,
            TextTertiary = PoseTokens.Dark.ink3,
            OnTint = PoseTokens.Dark.onPrimaryTint,
            OnPrimary = PoseTokens.Dark.onPrimary,
            OnRecord = PoseTokens.Dark.onRecord,
            OnStatus = PoseTokens.Dark.onRecord,
            RecordWell = PoseTokens.Dark.videoChip,
            RecordRing = PoseTokens.Dark.outline,
            RecordRingDisabled = PoseTokens.Dark.divider,
            ProBadgeBg = PoseTokens.Dark.primaryTint,
            ProBadgeText = PoseTokens.Dark.onPrimaryTint,
            identity = DarkIdentity,
            Sunken = PoseTokens.Dark.sunken,
            Stage = PoseTokens.Dark.stage,
            Selected = PoseTokens.Dark.selected,
            Outline = PoseTokens.Dark.outline,
            Divider = PoseTokens.Dark.divider,
            Gold = PoseTokens.Dark.gold,
            GoldEdge = PoseTokens.Dark.goldEdge,
            GoldInk = PoseTokens.Dark.goldInk,
            GoldTint = PoseTokens.Dark.goldTint,
            OnGold = PoseTokens.Dark.onGold,
            VideoChip = PoseTokens.Dark.videoChip,
            VideoChipEdge = PoseTokens.Dark.videoChipEdge,
            OnVideo = PoseTokens.Dark.onVideo,
            OnVideo2 = PoseTokens.Dark.onVideo2,
            CaptionPlate = PoseTokens.Dark.captionPlate,
            OnCaption = PoseTokens.Dark.onCaption,
            Scrim = PoseTokens.Dark.scrim,
            Shadow = PoseTokens.Dark.shadow,
        )
    }
}
