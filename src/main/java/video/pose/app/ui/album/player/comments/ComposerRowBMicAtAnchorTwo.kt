/*
 * Turns a receiver into a zero-argument function that casts it to ComposerController on every call
 * and then runs micAtAnchor.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowBMicAtAnchorTwo(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "micAtAnchor", "micAtAnchor()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).micAtAnchor()
}
