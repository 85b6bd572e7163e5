package video.pose.core.media

import kotlin.coroutines.CoroutineContext

/**
 * The context key of [ReplayAtHome].
 */
internal object ReplayAtHomeKey : CoroutineContext.Key<ReplayAtHome>
