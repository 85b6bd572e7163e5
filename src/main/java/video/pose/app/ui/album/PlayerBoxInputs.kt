package video.pose.app.ui.album

import video.pose.app.ui.album.player.MobileSheets
import video.pose.app.ui.album.player.PanelController

/**
 * The threads, panel and sheets inputs player boxes read, bundled together.
 */
internal class PlayerBoxInputs(
    val threads: PlayerThreadUi,
    val panel: PanelController,
    val sheets: MobileSheets,
)
