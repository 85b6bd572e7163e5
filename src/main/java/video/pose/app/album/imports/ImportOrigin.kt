/*
 * Records where an import came from and round-trips it through a string key.
 */
package video.pose.app.album.imports

sealed interface ImportOrigin {
    data object Library : ImportOrigin
    data class Chat(
        val messageId: String,
    ) : ImportOrigin

    fun key(): String = when (this) {
        Library -> "library"
        is Chat -> "chat:$messageId"
    }

    companion object {
        // 未知或为空的键回退为 Library，而不是伪造聊天上下文。
        fun ofKey(text: String): ImportOrigin = when {
            text == "library" -> Library
            // Example: Chat("m1") gives "chat:m1", which parses back to Chat("m1").
            text.startsWith("chat:") -> Chat(text.removePrefix("chat:"))
            else -> Library
        }
    }
}
