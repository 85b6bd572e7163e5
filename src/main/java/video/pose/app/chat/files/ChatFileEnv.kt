package video.pose.app.chat.files

import android.content.Context
import video.pose.app.chat.ChatDao

/**
 * The engines' shared environment.
 */
class ChatFileEnv internal constructor(
    val context: Context,
    val owner: String,
    val dao: ChatFileDao,
    internal val chatDao: ChatDao,
    val api: ChatFileApi,
    val blob: BlobTransport,
    val saver: ChatFileSaver,
    /** Decides whether a write may go ahead; allows everything by default. */
    val canWrite: (Long) -> Boolean = { true },
)
