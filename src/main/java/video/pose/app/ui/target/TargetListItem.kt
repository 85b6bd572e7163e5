/*
 * Holds one target's id, label, image path and selected flag for a list.
 */
package video.pose.app.ui.target

internal data class TargetListItem(
    val id: String,
    val label: String,
    val imagePath: String,
    val selected: Boolean,
)
