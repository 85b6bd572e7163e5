package video.pose.app

private suspend fun AppGraph.dismissNotification(seq: Long) {
    // Uses the interactive chat if present, else the headless one; failures are ignored.
    runCatching { (chatInteractive ?: chatHeadless())?.notificationDismissed(seq) }
}
