/*
 * Suspends the link when scope is left; on entry, performs any owed renewal, then keeps
 * connecting.
 */
package video.pose.app.control

internal class ActiveScopeHandler(private val owner: RtmLink, private val eligible: () -> Boolean) {
    suspend fun handle(on: Boolean) {
        owner.suspended = !on
        if (!on) return
        // getAndSet clears the debt, so it renews only once.
        if (owner.renewalOwed.getAndSet(false)) owner.renew()
        owner.keepConnected(eligible)
    }
}
