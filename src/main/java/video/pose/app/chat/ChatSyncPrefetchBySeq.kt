package video.pose.app.chat

// Prefetch walks messages oldest-first.
internal val prefetchBySeq = Comparator<ChatFeedEvent.Message> { a, b ->
    compareValues(a.seq, b.seq)
}
