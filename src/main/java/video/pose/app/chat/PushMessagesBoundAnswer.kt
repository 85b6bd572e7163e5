/*
 * Posts a prepared payload to the bound messages endpoint, accepting responses up to 64 KiB.
 */
package video.pose.app.chat

import video.pose.app.interval.V2Http

// Bound message push POST.
internal class PushMessagesBoundAnswer(private val transport: V2Http, private val payload: String) {
    suspend operator fun invoke() = transport.execute("POST", "/chat/messages/bound", payload, 65536)
}
