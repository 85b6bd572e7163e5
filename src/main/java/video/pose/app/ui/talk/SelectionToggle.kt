package video.pose.app.ui.talk

private class SelectionToggle(
    private val selectedDelegate: ConversationUiState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Toggles one id: present is removed, absent is added.
        talkConversationLambda67(
            selectedDelegate,
            if (id in talkConversationLambda66(selectedDelegate)) talkConversationLambda66(
                selectedDelegate
            ) - id else talkConversationLambda66(selectedDelegate) + id,
        )
    }
}
