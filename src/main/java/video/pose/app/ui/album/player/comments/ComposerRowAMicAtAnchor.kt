/*
 * Turns a receiver into a zero-argument function that casts it to ComposerController on each
 * invoke and calls micAtAnchor on it.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowAMicAtAnchor(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "micAtAnchor", "micAtAnchor()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).micAtAnchor()
}
