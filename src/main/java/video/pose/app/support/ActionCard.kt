package video.pose.app.support

/** One action card as reported for a chat. */
data class ActionCard(
    val id: String,
    val chat: String,
    val tool: String,
    val cls: ActionClass,
    /** `"server"` by default; `"client"` marks a client-scope card (see [clientScope]). */
    val scope: String = "server",
    val titleKey: String? = null,
    val title: String? = null,
    val target: List<String> = emptyList(),
    val summary: String? = null,
    val consequenceKey: String? = null,
    val audience: String? = null,
    val verbKey: String? = null,
    val state: ActionState,
    val code: String? = null,
    val expiresAt: Long? = null,
    val undoable: Boolean = false,
    val undoOf: String? = null,
    val at: Long = 0,
) {
    /** Taken from [scope], never inferred from [tool]. */
    val clientScope: Boolean get() = scope == "client"
}
