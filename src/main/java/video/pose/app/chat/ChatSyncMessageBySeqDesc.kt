package video.pose.app.chat

// Orders messages by descending sequence number.
internal val messageBySeqDesc = Comparator<ChatFeedEvent.Message> { a, b ->
    compareValues(b.seq, a.seq)
}
