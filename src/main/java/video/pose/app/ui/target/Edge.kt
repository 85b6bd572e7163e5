/*
 * Lists the four edges, each with an English/Chinese label whose text the label property returns.
 */
package video.pose.app.ui.target

import video.pose.app.ui.S
import video.pose.app.ui.s

/** 四条边(带中英文标签) */
internal enum class Edge(private val text: S) {
    LEFT(s("Left", "左")),
    TOP(s("Top", "上")),
    RIGHT(s("Right", "右")),
    BOTTOM(s("Bottom", "下"));

    val label: String
        get() = text.text
}
