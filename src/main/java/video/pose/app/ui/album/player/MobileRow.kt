package video.pose.app.ui.album.player

import androidx.compose.ui.graphics.vector.ImageVector

/** One labelled row in a phone player menu. */
class MobileRow(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    /** Optional value shown beside the label. */
    val value: String? = null,
    val onClick: () -> Unit,
)
