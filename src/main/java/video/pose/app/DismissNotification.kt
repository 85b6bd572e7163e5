package video.pose.app

private suspend fun AppGraph.dismissNotification(seq: Long) {
    // Uses talk's graph if present; failures are ignored.
    runCatching { chat.value?.notifyDismissed(seq) }
}
