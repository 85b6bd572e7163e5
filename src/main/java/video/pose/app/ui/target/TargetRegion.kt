/*
 * Lists the three target regions, each with an English/Chinese label that the label property
 * returns.
 */
package video.pose.app.ui.target

import video.pose.app.ui.S
import video.pose.app.ui.s

/** 靶位区域(全身/上衣/裤子,带中英文标签) */
internal enum class TargetRegion(private val text: S) {
    PERSON(s("Person", "全身")),
    UPPER(s("Upper", "上衣")),
    LOWER(s("Pants", "裤子"));

    val label: String
        get() = text.text
}
