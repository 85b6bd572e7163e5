package video.pose.app.control

/** Renews the token whenever the SDK reports that it is about to expire. */
internal class TokenExpiryObserver(private val connection: OwnedRtmSdk, private val owner: RtmLink) {
    suspend fun run() {
        // Runs until the expiry flow completes or this coroutine is cancelled.
        connection.tokenExpiring.collect(TokenExpiryCollector(owner))
    }
}
