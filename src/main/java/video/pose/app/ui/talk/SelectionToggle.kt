/*
 * Toggles one id in the conversation selection: removed if present, added if not.
 */
package video.pose.app.ui.talk

private class SelectionToggle(
    private val selectedDelegate: ConversationUiState,
) : (String) -> Unit {
    override fun invoke(id: String) {
        setConversationSelected(
            selectedDelegate,
            if (id in conversationSelected(selectedDelegate)) conversationSelected(
                selectedDelegate
            ) - id else conversationSelected(selectedDelegate) + id,
        )
    }
}
