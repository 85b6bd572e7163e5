/*
 * Carries a selected number, optional error text and an open callback.
 */
package video.pose.app.ui.settings

class TargetSettings(
    val selected: Int,
    val error: String? = null,
    val onOpen: () -> Unit,
)
