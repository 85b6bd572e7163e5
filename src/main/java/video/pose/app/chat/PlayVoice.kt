package video.pose.app.chat

/** Plays the voice message with the given id. */
suspend fun ChatGraph.TalkViewModel.playVoice(id: String) {
    // Passes the id through unchanged; this wrapper does no checking.
    playVoiceNow(id)
}
