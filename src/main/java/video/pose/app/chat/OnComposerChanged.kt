package video.pose.app.chat

/**
 * Called as the user types: adopts the selected group for receipts and sends a typing signal
 * for it to the remote.
 */
suspend fun onComposerChanged(graph: ChatGraph) {
    // With no selected group, neither receipts adoption nor the typing signal happens.
    val group = graph.selectedGroup() ?: return
    graph.adoptReceiptsGroup(group)
    graph.remote.signalTyping(group)
}
