/*
 * Same check as HistoryAllowed: a no-argument predicate that calls allowed with the captured
 * graph, mount, principal, token and session.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount

class SyncAllowed(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
    private val principal: String,
    private val token: Any,
    private val session: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
        allowed(graph, mount, principal, token, session)
}
