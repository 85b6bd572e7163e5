package video.pose.app.chat.files

import android.net.Uri

/**
 * Chat-file state and actions exposed to the UI. Keeping it an interface lets the
 * implementation stay free of any Activity reference.
 */
interface ChatFileSurface {
    /** Transfer state by file id. */
    val transfers: kotlinx.coroutines.flow.StateFlow<Map<String, ChatFileTransferRow>>

    val preparing: kotlinx.coroutines.flow.StateFlow<Int>

    fun send(uri: Uri)

    fun open(fileId: String)

    fun share(fileId: String)

    /**
     * download, savePicture, saveVoice and retryUpload take a message id, while open, share and
     * pause take a file id.
     */
    fun download(messageId: String, safTarget: String? = null)

    fun savePicture(messageId: String)

    fun saveVoice(messageId: String)

    fun pause(fileId: String, direction: String)

    fun retryUpload(messageId: String)

    /** One-shot save outcomes. */
    val saved: kotlinx.coroutines.flow.SharedFlow<Boolean>
}
