package video.pose.app.chat

/** Reads the group's message-visibility mode. */
internal suspend fun ChatGraph.TalkViewModel.loadVisibility(group: String) {
    // Nothing here catches exceptions, so any failure reaches the caller.
    readVisibility(group)
}
