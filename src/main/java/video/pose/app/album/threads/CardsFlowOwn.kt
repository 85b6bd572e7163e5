package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.speech.SpeechPrincipal

internal suspend fun RoomVideoComments.cardsFlowOwn(it: SpeechPrincipal?, scope: ThreadScope): Flow<List<VideoThreadCardModel>> =
    if (it == null || it.accountId != scope.accountId) {
        flowOf(emptyList())
    } else {
        cardsOf(ns(it), scope)
    }
