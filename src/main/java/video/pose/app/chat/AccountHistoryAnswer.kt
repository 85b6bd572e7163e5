package video.pose.app.chat

import video.pose.app.interval.V2Http

// History GET with a 2 MiB response cap.
internal class AccountHistoryAnswer(private val http: V2Http, private val path: String) {
    /**
     * Sends no body and no extra headers; 2097152 = 2 * 1024 * 1024.
     */
    suspend operator fun invoke() =
        http.execute("GET", path, null, 2097152)
}
