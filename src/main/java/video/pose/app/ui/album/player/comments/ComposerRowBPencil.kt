/*
 * Holds a receiver as a zero-argument function that casts it to ComposerController and calls
 * pencil, failing with ClassCastException otherwise.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowBPencil(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "pencil", "pencil()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).pencil()
}
