/*
 * Panel tab order plus the preference name and key strings.
 */
package video.pose.app.ui.album.player

val PANEL_SEGMENTS = listOf(PanelSegment.COMMENTS, PanelSegment.DOC)

const val PANEL_PREFS = "player-panel"

const val PANEL_SEGMENT_KEY = "panel-segment"
