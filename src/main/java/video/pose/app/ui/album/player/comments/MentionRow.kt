package video.pose.app.ui.album.player.comments

import androidx.compose.ui.graphics.Color

/** A member resolved to its [Color]. */
data class MentionRow(val id: String, val name: String, val colour: Color)
