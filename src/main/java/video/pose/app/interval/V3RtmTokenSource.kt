package video.pose.app.interval

/** Supplies RTM credentials for the rider's session. */
public interface V3RtmTokenSource {
    /**
     * The return type is non-null, so a failed fetch must throw rather than return.
     */
    public suspend fun fetch(): V3RtmToken
}
