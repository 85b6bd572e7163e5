package video.pose.app.ui.album.player

/**
 * Contents of the phone player's secondary "more" menu: the item's title and subtitle,
 * the favourite toggle, extra rows and an optional delete action.
 */
class MobileMore(
    val title: String,
    val subtitle: String,
    val favorite: Boolean,
    val canFavorite: Boolean,
    val onFavorite: () -> Unit,
    val rows: List<MobileRow>,
    val onDelete: (() -> Unit)?,
    /** Optional status line shown in the menu. */
    val status: String? = null,
)
