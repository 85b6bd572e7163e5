package video.pose.app.chat.state

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element carrying the channel scope an action originates from. */
class AccountContentAction(val source: AccountChannelScope) :
    AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so coroutineContext[AccountContentAction] yields the element or
     * null.
     */
    companion object Key :
        CoroutineContext.Key<AccountContentAction>
}
