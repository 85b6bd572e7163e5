/*
 * Toggles a group of keys in the conversation selection as one unit.
 */
package video.pose.app.ui.talk

private class SelectionChangeHandler(
    private val selectedDelegate: ConversationUiState,
) : (List<String>) -> Unit {
    override fun invoke(keys: List<String>) {
        // If every key is selected they are all removed, else all added; an empty list removes
        // nothing.
        setConversationSelected(
            selectedDelegate,
            if (keys.all { it in conversationSelected(selectedDelegate) })
                conversationSelected(selectedDelegate) - keys.toSet()
            else conversationSelected(selectedDelegate) + keys,
        )
    }
}
