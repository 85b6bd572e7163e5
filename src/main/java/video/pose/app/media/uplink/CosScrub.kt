package video.pose.app.media.uplink

/**
 * Erases credential secrets and bucket identifiers from text before it is surfaced.
 */
object CosScrub {
    /** Strips the exact secret material from [text] before it becomes a status error. */
    fun scrub(text: String, request: CosSyncRequest): String {
        var out = text
        for (secret in request.credentials.secrets) {
            if (secret.isNotEmpty()) out = out.replace(secret, "<redacted>")
        }
        out = out.replace(Regex(""), "<url>")
        out = out.replace(
            Regex("""(?i)(q-signature|q-ak|x-cos-security-token|authorization|token|secret[a-z]*)([=:]\s*)[^\s&,;"']+"""),
            "$1$2<redacted>",
        )
        return out
            .replace(request.target.bucket, "<bucket>")
            .replace(request.target.region, "<region>")
            .take(300)
    }
}
