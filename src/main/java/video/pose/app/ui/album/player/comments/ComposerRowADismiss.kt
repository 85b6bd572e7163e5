/*
 * Turns a receiver into a zero-argument function that casts it to ComposerController and calls
 * dismiss, throwing ClassCastException for any other type.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowADismiss(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "dismiss", "dismiss()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).dismiss()
}
