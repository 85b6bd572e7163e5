package video.pose.app.chat

private suspend fun ChatGraph.originalHeard(
    messageId: String,
    sequence: Any?,
) {
    runCatching { originalPlayed(messageId, sequence) }
        .onFailure { err -> report("event=chat original heard failed ${describe(err)}") }
    // The refresh runs whether or not originalPlayed fails; a failure is only reported.
    scheduleRefresh()
}
