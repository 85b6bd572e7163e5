/*
 * Sends the open-preview command with retries, leaving the latest command in opening and the last
 * reply in answer, and stops early whenever generation no longer equals mine.
 */
package video.pose.app.rider

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import video.pose.core.interval.OpenPreview
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.media.ReceiverCapabilities

internal suspend fun RiderPreview.openAttempt(
    command: Ref.ObjectRef<OpenPreview>,
    camera: String,
    revision: Long,
    receiver: ReceiverCapabilities,
    mine: Long,
    answer: Ref.ObjectRef<PreviewCommandReply?>,
) {
    // The appended -1 marks the final pass, which sends once more and then returns instead of
    // waiting.
    for (wait in RiderPreview.RETRY_MS + listOf(-1L)) {
        // A command is reused only while no reply has arrived, as on a failed send; after a
        // transient rejection, a new command with fresh ids is built.
        command.element =
            command.element?.takeIf { answer.element == null }
                ?: OpenPreview(newId(), self, camera, newId(), newId(), revision, receiver)
        opening = command.element
        ports.trace("event=preview_open stage=send generation=$mine")
        answer.element =
            try {
                ports.command(command.element!!)
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                null
            }
        ports.trace(
            "event=preview_open stage=reply generation=$mine accepted=${answer.element?.accepted}",
        )
        if (mine != generation) return
        // Stops on acceptance or a non-transient reason; a null answer or a transient reason
        // retries unless this is the final pass.
        if (answer.element != null && (answer.element!!.accepted || answer.element!!.reason !in RiderPreview.TRANSIENT) || wait < 0) {
            return
        }
        delay(wait)
        if (mine != generation) return
    }
}
