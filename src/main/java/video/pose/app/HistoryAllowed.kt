/*
 * Exposes allowed as a no-argument predicate, passing it the captured graph, mount, principal,
 * token and session on each call.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount

class HistoryAllowed(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
    private val principal: String,
    private val token: Any,
    private val session: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
        allowed(graph, mount, principal, token, session)
}
