/*
 * Turns a receiver into a zero-argument function that casts it to ComposerController and calls
 * pillTap, failing with ClassCastException otherwise.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowAPillTap(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "pillTap", "pillTap()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).pillTap()
}
