package video.pose.app.chat

import video.pose.app.interval.V2Http

// Feed GET carrying the chat's feed headers.
internal class AccountFeedAnswer(private val http: V2Http, private val path: String, private val chat: HttpChat) {
    /**
     * Caps the response at 327680 bytes, i.e. 320 KiB.
     */
    suspend operator fun invoke() =
        http.execute("GET", path, null, 327680, headers = chat.feedRxHeaders())
}
