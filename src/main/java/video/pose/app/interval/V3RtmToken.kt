package video.pose.app.interval

/**
 * A minted RTM credential. [toString] is redacted so the token never
 * appears in logs.
 */
public class V3RtmToken(
    public val appId: String,
    public val userId: String,
    public val token: String,
    public val expiresInMs: Long,
    public val expireAt: Long,
) {
    /**
     * Fixed text keeps appId, userId and the expiry fields out of string output too.
     */
    override fun toString(): String = "V3RtmToken(redacted)"
}
