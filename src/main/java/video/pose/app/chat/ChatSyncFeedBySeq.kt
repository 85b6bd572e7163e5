package video.pose.app.chat

// Orders feed events by ascending sequence number.
internal val feedBySeq = Comparator<ChatFeedEvent> { a, b -> compareValues(a.seq, b.seq) }
