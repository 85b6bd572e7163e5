/*
 * Decides whether a replicated command_result may be accepted now, based on which commands it and
 * the other pending objects of its session answer. Each object's JSON content is decoded strictly
 * into a CommandRecord, and content that fails to decode counts as answering no command.
 */

package video.pose.app.control

import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CloseSession
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.OpenSession
import video.pose.core.interval.V2Json
import video.pose.core.replication.StateObject

/**
 * Close-receipt gate that needs the row store's pending-of-session page: a
 * `command_result` answering a CloseSession for S waits while another pending
 * object for S answers an OpenSession or BeginInterval command.
 */
public suspend fun receiptEligible(
    update: StateObject,
    pendingOfSession: suspend (String) -> List<StateObject>,
): Boolean {
    if (update.key.kind != "command_result") return true
    val command = answeredCommand(update)
    if (command !is CloseSession) return true
    val sessionId = command.sessionId
    // Example: if the pending objects for S are this result and one whose content answers
    // BeginInterval(S) under a different key, false is returned. An undecodable object never
    // blocks, and neither does the update itself.
    return pendingOfSession(sessionId).none { other ->
        other.key != update.key &&
            answeredCommand(other).let { answered ->
                (answered is OpenSession || answered is BeginInterval) && answered?.sessionId == sessionId
            }
    }
}

/**
 * Any decode failure yields null rather than throwing.
 */
private fun answeredCommand(o: StateObject): IntervalCommand? =
    runCatching {
        V2Json.strict
            .decodeFromString(CommandRecord.serializer(), o.content)
            .command
    }.getOrNull()
