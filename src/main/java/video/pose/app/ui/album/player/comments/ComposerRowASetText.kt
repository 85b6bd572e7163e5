/*
 * Turns a receiver into a one-argument String function for ComposerController.setText. The
 * reference metadata lists a String and an Integer parameter, but invoke passes only the text.
 */
package video.pose.app.ui.album.player.comments

import kotlin.jvm.internal.AdaptedFunctionReference

internal class ComposerRowASetText(receiver: Any) : AdaptedFunctionReference(1, receiver, ComposerController::class.java, "setText", "setText(Ljava/lang/String;Ljava/lang/Integer;)V", 0), (String) -> Any? {
    override fun invoke(value: String) = (receiver as ComposerController).setText(value)
}
