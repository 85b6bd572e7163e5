/*
 * Gives each of eight colours a stored key, a themed fill and a label from t; of turns a key back
 * into a colour.
 */
package video.pose.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// The colours a phone can be marked with; the fill comes from the theme's identity palette.
enum class PhoneColor(val key: String) {
    SKY("sky"), LILAC("lilac"), PEACH("peach"), TEAL("teal"),
    ROSE("rose"), SAND("sand"), SNOW("snow"), SLATE("slate");

    val fill: Color
        /**
         * Indexes identity by ordinal, so reordering the constants changes their fills; SNOW, at
         * ordinal 6, takes identity[6].
         */
        @Composable get() = Pose.colors.identity[ordinal]

    val label: String
        get() = when (this) {
            SKY -> t("Sky", "天蓝")
            LILAC -> t("Lilac", "淡紫")
            PEACH -> t("Peach", "杏橙")
            TEAL -> t("Teal", "青绿")
            ROSE -> t("Rose", "玫粉")
            SAND -> t("Sand", "沙黄")
            SNOW -> t("Snow", "雪白")
            SLATE -> t("Slate", "灰蓝")
        }

    companion object {
        /**
         * A null or unknown key, such as "gold", yields null.
         */
        fun of(key: String?): PhoneColor? = entries.firstOrNull { it.key == key }
    }
}
