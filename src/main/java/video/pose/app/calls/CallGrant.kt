package video.pose.app.calls

/**
 * equals, hashCode and copy still cover every field, the token included; only toString leaves them
 * out.
 */
data class CallGrant(
    val provider: String,
    val appId: String,
    val room: String,
    val user: String,
    val token: String,
    val privateMapKey: String?,
    val expiresAt: Long,
    val connectionGeneration: Long,
    val area: String? = null,
) {
    // Keeps the token, keys and ids out of the printed form.
    override fun toString(): String =
        "CallGrant(provider=$provider, " +
            "connectionGeneration=$connectionGeneration, expiresAt=$expiresAt)"
}
