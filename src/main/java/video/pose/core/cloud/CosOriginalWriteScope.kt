package video.pose.core.cloud

/**
 * The right to put an original video under one owner's prefix, until [expiresAtEpochMs].
 */
class CosOriginalWriteScope(
    /** An approved domain, one of its subdomains, or the native bucket host. */
    val host: String,
    /** The bucket the scope writes to. */
    val bucket: String,
    /** The region of the bucket. */
    val region: String,
    /** pose/{owner}/ — nothing outside it is writable. */
    val keyPrefix: String,
    /** Temporary credentials; kept out of [toString]. */
    val tmpSecretId: String,
    val tmpSecretKey: String,
    val sessionToken: String,
    override val expiresAtEpochMs: Long,
    val location: String? = null,
) : OriginalWriteScope {

    init {
        require(isWriteHost(host)) {
            "write scope host is not $APPROVED_DOMAIN, a subdomain or the native bucket host"
        }
        require(BUCKET.matches(bucket)) { "write scope bucket is not a bucket name" }
        require(REGION.matches(region)) { "write scope region is not a region name" }
        require(isOwnerPrefix(keyPrefix)) { "write scope prefix is not pose/{owner}/" }
        require(TOKEN.matches(tmpSecretId) && TOKEN.matches(tmpSecretKey) && TOKEN.matches(sessionToken)) {
            "write scope credentials are not printable tokens"
        }
        require(expiresAtEpochMs > 0) { "write scope expiry is not an epoch time" }
    }

    /**
     * True when the key lies under [keyPrefix] and every remaining segment is a
     * plain name that cannot climb out of it.
     */
    fun covers(objectKey: String): Boolean {
        if (!objectKey.startsWith(keyPrefix)) return false
        val rest = objectKey.removePrefix(keyPrefix).split(*charArrayOf())
        return rest.isNotEmpty() && rest.all { SEGMENT.matches(it) && it != "." && it != ".." }
    }

    // The credentials do not belong in a log line or an uncaught trace.
    override fun toString() =
        "CosOriginalWriteScope(host=$host, keyPrefix=$keyPrefix, <redacted>, expiresAtEpochMs=$expiresAtEpochMs)"

    companion object {
        const val APPROVED_DOMAIN = "approved.example"

        private val HOST = Regex("")

        private val BUCKET = Regex("")
        private val REGION = Regex("")

        private val SEGMENT = Regex("")
        private val TOKEN = Regex("")

        /** The host itself and anything under it — `evil-approved.example` is not under it. */
        fun isApprovedHost(host: String): Boolean = host.length <= 253 &&
            HOST.matches(host) && (host == APPROVED_DOMAIN || host.endsWith(".$APPROVED_DOMAIN"))

        fun isWriteHost(host: String): Boolean =
            isApprovedHost(host) || host == "store-1000000000.cos.region.example"

        /** pose/{owner}/ and nothing that could climb out of it. */
        fun isOwnerPrefix(prefix: String): Boolean {
            val parts = prefix.split(*charArrayOf())
            return parts.size == 3 && parts[0] == "pose" && parts[2].isEmpty() &&
                SEGMENT.matches(parts[1]) && parts[1] != "." && parts[1] != ".."
        }
    }
}
