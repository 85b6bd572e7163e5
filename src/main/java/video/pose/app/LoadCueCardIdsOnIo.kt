package video.pose.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.speech.SpeechPrincipal

/**
 * [loadCueCardIds] on the IO dispatcher.
 */
internal suspend fun loadCueCardIdsOnIo(
    mount: OriginalsMount,
    graph: AppGraph,
    markPrincipal: () -> SpeechPrincipal?,
): Set<String> = withContext(Dispatchers.IO) { loadCueCardIds(mount, graph, markPrincipal) }
