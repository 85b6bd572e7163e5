package video.pose.app.ui.talk

private class MenuForSetter(
    private val menuForDelegate: ConversationUiState,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Forwards the id unchanged to setConversationMenuFor.
        setConversationMenuFor(menuForDelegate, it)
    }
}
