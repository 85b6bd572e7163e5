/*
 * Wraps the bindings so a preview command can be sent by calling the object like a function.
 */
package video.pose.app.ui

import video.pose.app.control.ProductionControlBindings
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply

// Bound reference to ProductionControlBindings.previewCommand.
internal class PreviewCommandCall(private val bindings: ProductionControlBindings) {
    /**
     * The reply passes through unchanged, null included.
     */
    suspend operator fun invoke(command: PreviewCommand): PreviewCommandReply? = bindings.previewCommand(command)
}
