package video.pose.app

import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.threads.RoomVideoComments
import video.pose.app.album.threads.ThreadScope
import video.pose.app.speech.SpeechPrincipal

/**
 * Marks the thread read up to [through]. runCatching makes rejection
 * unthrowable: a failed mark-read never propagates to the caller.
 */
internal suspend fun CoroutineScope.headlessReadAll(
    comments: RoomVideoComments,
    principal: SpeechPrincipal,
    group: String,
    generation: Long,
    through: Long,
) {
    // runCatching also catches CancellationException, so this returns normally even when cancelled
    // mid-call.
    runCatching {
        // The scope pairs the principal's account with group and generation, and through bounds
        // the mark.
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
