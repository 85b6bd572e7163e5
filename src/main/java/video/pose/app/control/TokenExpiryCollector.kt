/*
 * Renews on each expiry warning, or marks renewal owed while the link is suspended.
 */
package video.pose.app.control

import kotlinx.coroutines.flow.FlowCollector

internal class TokenExpiryCollector(private val owner: RtmLink) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (owner.suspended) owner.renewalOwed.set(true) else owner.renew()
    }
}
