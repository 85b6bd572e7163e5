package video.pose.app.ui.album.player

/**
 * Which clip pane opened the compare overlay's bottom composer.
 */
internal data class ComposerAnchor(val paneId: String)
