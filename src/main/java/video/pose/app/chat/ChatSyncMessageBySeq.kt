package video.pose.app.chat

// Orders messages by ascending sequence number.
internal val messageBySeq = Comparator<ChatFeedEvent.Message> { a, b ->
    compareValues(a.seq, b.seq)
}
