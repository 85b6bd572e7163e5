package video.pose.app

/**
 * Refreshes the account session.
 */
suspend fun AppGraph.refreshAccount() {
    // Nothing here catches or retries a failed refresh.
    account.refresh()
}
