package video.pose.app.chat

data class RetainedJoin(
    val input: JoinInput,
    val createdAt: Long,
) {
    /** The raw join value: the digits of a code, else its token or video value. */
    val value: String
        get() = when (input) {
            is JoinInput.Code -> input.digits
            is JoinInput.Token -> input.token
            is JoinInput.Link -> input.token
            is JoinInput.Video -> videoValue(input)
        }

    /**
     * Only a token join carries a name, and a blank name counts as none.
     */
    val displayName: String?
        get() = (input as? JoinInput.Token)?.name?.takeIf { it.isNotBlank() }
}
