/*
 * Each constant fixes one rounded Material icon when declared, and that icon is the enum's only
 * property.
 */
package video.pose.app.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.ui.graphics.vector.ImageVector

/** The kind glyphs a media results row can show, each with its icon. */
enum class MediaKindGlyph(val icon: ImageVector) {
    VOICE(Icons.Rounded.Mic),
    MARK(Icons.Rounded.Flag),
    DOC(Icons.Rounded.Description),
    CAPTIONS(Icons.Rounded.ClosedCaption),
    NOTE(Icons.Rounded.Edit),
    /**
     * TITLE reuses the Edit icon that NOTE has, so the icon alone cannot tell the two kinds apart;
     * compare the constants themselves when the kind matters.
     */
    TITLE(Icons.Rounded.Edit),
}
