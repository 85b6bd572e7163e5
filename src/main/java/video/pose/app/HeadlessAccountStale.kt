/*
 * Returns a function bound to this graph; each invocation calls chatAccountStale on that graph.
 */
package video.pose.app

internal fun headlessAccountStale(graph: AppGraph): () -> Unit = graph::chatAccountStale
