package video.pose.core.media

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.coroutineContext

/**
 * Coroutine context mark; [asked] tells whether the calling coroutine carries it.
 */
public object ReplayAtHome : AbstractCoroutineContextElement(ReplayAtHomeKey) {
    /**
     * The lookup is by key, so only the presence of the mark matters here.
     */
    public suspend fun asked(): Boolean = coroutineContext[ReplayAtHomeKey] != null
}
