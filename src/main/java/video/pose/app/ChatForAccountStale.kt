/*
 * Returns a function bound to this graph that calls its chatAccountStale each time it is invoked.
 */
package video.pose.app

internal fun chatForAccountStale(graph: AppGraph): () -> Unit = graph::chatAccountStale
