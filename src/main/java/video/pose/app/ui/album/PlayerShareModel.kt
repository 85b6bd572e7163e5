package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.chat.ShareTarget

/**
 * The per-angle share state: everything that depends on which angle is playing, gathered so
 * it is built in one place — targets and rows both.
 */
class PlayerShareModel(
    val key: ClipKey,
    val clip: Clip?,
    val originalAngle: Pair<Clip, String>?,
    /** Whether the original angle's remote share is offered. */
    val remoteOriginal: Boolean,
    val camera: String,
    val shownCopy: Copy?,
    val linkTarget: ShareTarget?,
    val onShareLink: ((ShareTarget) -> Unit)?,
    val talkRun: Clip?,
    val rows: List<ShareRow>,
) {
    companion object {
        /** Resolves the share targets for the playing angle and the rows they enable. */
        fun of(
            onShareLink: ((ShareTarget) -> Unit)?,
            onSendToTalk: Any?,
            clip: Clip?,
            isDemo: Boolean,
            idle: Boolean,
            key: ClipKey,
            camera: String,
            shownCopy: Copy?,
            original: Pair<Clip, String>?,
        ): PlayerShareModel {
            // Only whether the link callback exists is passed in, so a missing callback yields no
            // target and therefore no link row.
            val target = shareLinkTarget(onShareLink != null, clip, isDemo, idle, key)
            // onSendToTalk is typed Any? because only whether it is null is read here.
            val talk = talkShareRun(onSendToTalk != null, clip, isDemo, idle, camera)
            val remote = remoteOriginalAsk(original, clip, isDemo, camera, shownCopy)
            // Rows are chosen from which targets resolved, not from the callbacks, so a row is
            // offered only when its target exists.
            return PlayerShareModel(
                key, clip, original, remote, camera, shownCopy, target, onShareLink, talk,
                playerShareRows(target != null, original != null, remote, talk != null),
            )
        }
    }
}
