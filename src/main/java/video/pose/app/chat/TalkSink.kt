package video.pose.app.chat

/**
 * Everything the talk listener needs from the room.
 */
internal interface TalkSink {
    /**
     * Each callback gets the TalkStarted that opened the talk. onChunk and onEnd also carry a
     * signature string.
     */
    fun onStarted(talk: TalkStarted): Boolean
    fun onChunk(talk: TalkStarted, chunk: TalkChunk, sig: String): Boolean
    fun onEnd(talk: TalkStarted, end: ChatEnvelope.End, sig: String): Boolean

    /**
     * Reports how a talk finished: its status, the chunks published and
     * encoded, and the failure reason if there was one.
     */
    fun onFinished(
        talk: TalkStarted,
        status: String,
        publishedChunks: Int,
        encodedChunks: Int,
        failure: String?,
    )
}
