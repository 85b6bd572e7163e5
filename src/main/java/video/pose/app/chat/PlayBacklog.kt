package video.pose.app.chat

/** Plays the backlog. */
suspend fun ChatGraph.TalkViewModel.playBacklog() {
    // Adds nothing of its own; playBacklogNow does all the work.
    playBacklogNow()
}
