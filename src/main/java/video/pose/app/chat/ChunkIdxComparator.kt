package video.pose.app.chat

/** Orders a voice message's chunks by chunk index. */
private class ChunkIdxComparator : Comparator<ChatVoiceChunkRow> {
    /**
     * compareValues is used rather than subtracting indices, so very large indices cannot
     * overflow.
     */
    override fun compare(a: ChatVoiceChunkRow, b: ChatVoiceChunkRow): Int =
        compareValues(a.idx, b.idx)
}
