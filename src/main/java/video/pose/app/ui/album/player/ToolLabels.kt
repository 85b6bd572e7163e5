package video.pose.app.ui.album.player

/**
 * How a tool-row label is shown. [ALWAYS] = the plain label under the icon; [TOOLTIP] = a tooltip.
 */
enum class ToolLabels { ALWAYS, TOOLTIP }
