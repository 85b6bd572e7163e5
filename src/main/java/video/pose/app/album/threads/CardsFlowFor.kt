package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.speech.SpeechPrincipal

internal suspend fun RoomVideoComments.cardsFlowFor(it: SpeechPrincipal?, group: String, generation: Long): Flow<List<VideoThreadCardModel>> =
    if (it == null) {
        flowOf(emptyList())
    } else {
        // The scope is built from the principal's own account.
        cardsOf(ns(it), ThreadScope(it.accountId, group, generation))
    }
