package video.pose.app.control

import video.pose.app.v2link.RtmV2Inbound
import video.pose.app.v2link.RtmV2Link

/**
 * Messaging over the owned SDK: [publish] only sends while the link is open, unfenced, connected and has a
 * listener; [listen] installs the listener unless the link is closed or fenced.
 */
internal class RtmMessagesLink(private val owner: RtmLink) : RtmV2Link {
    override suspend fun publish(peerDeviceId: String, text: String): Boolean {
        // The checks and the messages read share one lock hold; the send runs after the lock is
        // released.
        val messages = synchronized(owner.lock) {
            val current = owner.sdk
            if (current == null || owner.closed || owner.deliveryFenced || owner.listener == null ||
                owner.mutable.value.readiness != RtmReadiness.CONNECTED
            ) return false
            current.messages
        }
        // A null messages handle reports false, the same as an unsent message.
        return messages?.publish(peerDeviceId, text) ?: false
    }

    override suspend fun listen(onMessage: (RtmV2Inbound) -> Unit) {
        synchronized(owner.lock) {
            // On a closed or fenced link the listener is dropped with no error to the caller.
            if (!owner.closed && !owner.deliveryFenced) owner.listener = onMessage
        }
    }
}
