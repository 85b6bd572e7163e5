package video.pose.app.media.uplink

/**
 * One short-lived credential triple handed to the COS sync worker. toString is
 * redacted so the secrets never show up in logs.
 */
class CosCredentials(
    val tmpSecretId: String,
    val tmpSecretKey: String,
    val sessionToken: String,
    /** When the credentials expire, epoch ms. */
    val expiresAtEpochMs: Long,
) {
    init {
        require(expiresAtEpochMs > 0L) { "expiresAtMs must be a positive epoch time in ms" }
        for ((name, value) in listOf(
            "tmpSecretId" to tmpSecretId,
            "tmpSecretKey" to tmpSecretKey,
            "sessionToken" to sessionToken,
        )) {
            require(value.isNotBlank() && value.length <= 4096 && value.none(Char::isWhitespace)) {
                "$name is empty, too long or has whitespace"
            }
        }
    }

    /** Exact secret substrings a worker scrub must erase from any surfaced text. */
    val secrets: List<String> get() = listOf(tmpSecretId, tmpSecretKey, sessionToken)

    override fun toString(): String = "CosCredentials(<redacted>, expiresAtEpochMs=$expiresAtEpochMs)"
}
