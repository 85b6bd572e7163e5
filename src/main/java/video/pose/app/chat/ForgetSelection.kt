package video.pose.app.chat

/** Forget the stored selection and clear the talk's group state. */
private class ForgetSelection(
    private val graph: ChatGraph,
) {
    suspend operator fun invoke() {
        graph.store.forgetSelection()
        // The stored selection is forgotten even when no talk exists.
        graph.talk?.groupState = null
    }
}
