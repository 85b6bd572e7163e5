package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable

/**
 * A collaborator @-mentioned in a note. [at] defaults to -1.
 */
@Serializable
data class ComposerMention(val id: String, val name: String, val at: Int = -1)
