package video.pose.app.chat

/**
 * live 语音消息的接收口。
 */
interface ChatLiveSink {
    /** 一块 live chunk 到达；[remainingMs] 为剩余毫秒数。 */
    fun onLiveChunk(message: ChatMessageRow, chunk: ChatVoiceChunkRow, remainingMs: Long)

    /** live 消息结束。 */
    fun onLiveEnd(message: ChatMessageRow)
}
