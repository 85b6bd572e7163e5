/*
 * A serializable reply target that converts to and from ThreadRef by copying its kind and id.
 */
package video.pose.app.ui.album.player.comments

import kotlinx.serialization.Serializable

@Serializable
data class ComposerReply(val kind: String, val id: String) {
    fun ref() = ThreadRef(kind, id)
    companion object { fun of(ref: ThreadRef) = ComposerReply(ref.kind, ref.id) }
}
