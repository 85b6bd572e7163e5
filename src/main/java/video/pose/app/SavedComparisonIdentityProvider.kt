/*
 * Wraps the graph's saved comparison identity lookup as a function that queries the graph on each
 * call and may return null.
 */
package video.pose.app

import video.pose.app.album.SavedComparisonIdentity

internal class SavedComparisonIdentityProvider(
    private val graph: AppGraph,
) : () -> SavedComparisonIdentity? {
    override fun invoke(): SavedComparisonIdentity? = graph.savedComparisonIdentity()
}
