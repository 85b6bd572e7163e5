/*
 * Pairs each stored key string with a glyph and a localized label. The four slope positions draw
 * from PhoneGlyphs, and the rest come from the rounded Material icon set. Lookup runs only from
 * key to entry, through a scan of the entries in declaration order.
 */
package video.pose.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownhillSkiing
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Sports
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.ui.graphics.vector.ImageVector
import video.pose.app.ui.t

/** 机位图标：[key] 用于保存，[glyph] 为自绘图元或 material 圆角图标。 */
enum class PhoneIcon(val key: String, val glyph: ImageVector) {
    /**
     * Keys are saved and matched exactly by of, so changing one makes previously saved values
     * resolve to null.
     */
    SUMMIT("summit", PhoneGlyphs.summit),
    MID("mid", PhoneGlyphs.midSlope),
    BASE("base", PhoneGlyphs.base),
    KICKER("kicker", PhoneGlyphs.kicker),
    GATE("gate", Icons.Rounded.Flag),
    FOLLOW("follow", Icons.Rounded.DownhillSkiing),
    POV("pov", Icons.Rounded.Visibility),
    COACH("coach", Icons.Rounded.Sports),
    CAMERA("camera", Icons.Rounded.Videocam),
    PHONE("phone", Icons.Rounded.PhoneAndroid);

    /** 按当前语言给出的显示标签。 */
    val label: String get() = when (this) {
        // Each label passes an English and a Chinese string to t and is worked out again on every
        // read.
        SUMMIT -> t("Summit", "山顶")
        MID -> t("Mid-slope", "山腰")
        BASE -> t("Base", "山脚")
        KICKER -> t("Kicker", "跳台")
        GATE -> t("Gate", "旗门")
        FOLLOW -> t("Follow cam", "跟拍")
        POV -> t("POV", "第一视角")
        COACH -> t("Coach", "教练")
        CAMERA -> t("Camera", "相机")
        PHONE -> t("Phone", "手机")
    }

    companion object {
        /** 按 key 查找；找不到返回 null。 */
        fun of(key: String?): PhoneIcon? = entries.firstOrNull { it.key == key }
    }
}
