package video.pose.app.ui.talk

private class SelectionChangeHandler(
    private val selectedDelegate: ConversationUiState,
) : (List<String>) -> Unit {
    override fun invoke(keys: List<String>) {
        // All keys already selected removes them all; otherwise the whole batch is added, so a
        // mixed batch ends fully selected.
        talkConversationLambda67(
            selectedDelegate,
            if (keys.all { it in talkConversationLambda66(selectedDelegate) })
                talkConversationLambda66(selectedDelegate) - keys.toSet()
            else talkConversationLambda66(selectedDelegate) + keys,
        )
    }
}
