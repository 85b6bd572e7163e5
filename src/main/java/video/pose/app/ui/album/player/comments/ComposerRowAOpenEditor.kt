/*
 * Turns a receiver into a zero-argument function that casts it to ComposerController on each
 * invoke and then calls openEditor.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerRowAOpenEditor(receiver: Any) : FunctionReferenceImpl(0, receiver, ComposerController::class.java, "openEditor", "openEditor()V", 0), () -> Any? {
    override fun invoke() = (receiver as ComposerController).openEditor()
}
