/*
 * Defines the player panel's two tabs, each pairing a string id used for lookup with an icon and a
 * label chosen per tab.
 */
package video.pose.app.ui.album.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.ui.graphics.vector.ImageVector
import video.pose.app.ui.t

enum class PanelSegment(val id: String, val icon: ImageVector) {
    COMMENTS("comments", Icons.Rounded.ChatBubbleOutline),
    DOC("doc", Icons.Rounded.Article),
    ;

    val label: String
        get() = when (this) {
            COMMENTS -> t("Comments", "评论")
            DOC -> t("Document", "文档")
        }

    companion object {
        /**
         * Null or unmatched ids resolve to COMMENTS, so this lookup never fails.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id == id } ?: COMMENTS
    }
}
