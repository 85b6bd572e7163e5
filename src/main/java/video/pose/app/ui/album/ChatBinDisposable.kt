package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.chat.ChatBinSource

// Releases the chat bin when the effect is disposed.
internal class ChatBinDisposable(private val chatBin: ChatBinSource?) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is released when no chat bin was given.
        chatBin?.release()
    }
}
