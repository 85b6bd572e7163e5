/*
 * Exposes the graph's currentRunReadable as a predicate over chat runs, evaluated against the
 * graph on every call.
 */
package video.pose.app

import video.pose.app.chat.ChatEnvelope

internal fun headlessRunReadable(graph: AppGraph): (ChatEnvelope.Run) -> Boolean = graph::currentRunReadable
