/*
 * Hands an incoming envelope to the owner's handler and sends the handler's reply, if any, back on
 * the same session. It returns quietly when there is no handler or no reply.
 */
package video.pose.app.nearby.aware

import video.pose.core.control.ControlSession
import video.pose.core.protocol.Envelope

internal suspend fun dispatchReply(
    owner: ProductionAwareControlAttachment,
    entry: ProductionAwareControlAttachment.Entry,
    session: ControlSession,
    envelope: Envelope,
) {
    check(owner.current(entry))
    val handler = owner.handler() ?: return
    val reply = handler.handle(session, envelope)
        ?: return
    // The handler suspends, so the entry may stop being current meanwhile; this check throws
    // rather than reply on a stale session.
    check(owner.current(entry))
    // The reply carries the request's messageId as inReplyTo and keeps the request's
    // sessionId.
    val replyEnvelope = session.newEnvelope(
        type = reply.type,
        payload = reply.payload,
        inReplyTo = envelope.messageId,
        runId = reply.runId,
        captureId = reply.captureId,
    ).copy(sessionId = envelope.sessionId)
    session.send(replyEnvelope)
}
