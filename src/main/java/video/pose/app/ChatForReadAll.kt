/*
 * Marks a chat thread read through the given local sequence, with the thread scoped by the
 * principal's account, the group and the generation.
 */
package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.threads.RoomVideoComments
import video.pose.app.album.threads.ThreadScope
import video.pose.app.speech.SpeechPrincipal

internal suspend fun CoroutineScope.chatForReadAll(
    comments: RoomVideoComments,
    principal: SpeechPrincipal,
    group: String,
    generation: Long,
    through: Long,
) {
    // Any exception from readAll is caught and dropped, so a failed mark-read never reaches the
    // caller.
    runCatching {
        comments.readAll(
            scope = ThreadScope(
                accountId = principal.accountId,
                group = group,
                generation = generation,
            ),
            throughLocalSequence = through,
        )
    }
}
