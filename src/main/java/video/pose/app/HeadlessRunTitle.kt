/*
 * Exposes the graph's currentRunTitle as a function from a chat run to a String, evaluated on
 * every call.
 */
package video.pose.app

import video.pose.app.chat.ChatEnvelope

internal fun headlessRunTitle(graph: AppGraph): (ChatEnvelope.Run) -> String = graph::currentRunTitle
