/*
 * Posts a prepared channel-creation payload to /chat/groups, accepting up to 128 KiB back.
 */
package video.pose.app.chat

import video.pose.app.interval.V2Http

// Channel creation POST.
internal class CreateChannelCallAnswer(private val fixed: V2Http, private val payload: String) {
    suspend operator fun invoke() = fixed.execute("POST", "/chat/groups", payload, 131072)
}
