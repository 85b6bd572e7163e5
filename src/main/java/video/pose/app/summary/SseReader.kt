package video.pose.app.summary

import java.io.BufferedReader
import java.io.IOException

/**
 * Minimal Server-Sent Events reader. Consumes an open response body and walks
 * the `event:` / `data:` fields, dispatching each event at a blank line.
 *
 * The event name defaults to `"message"` and resets after every dispatch; only
 * `data:` lines supply text.
 *
 * [forEach] blocks on the reader.
 */
class SseReader(private val reader: BufferedReader) {
    /**
     * Reads events until [onEvent] returns `true` or the stream ends. Multiple
     * `data:` lines of one event are joined with newlines; comments and unknown
     * fields are ignored; an event whose data exceeds
     * [SummaryChatLimits.MAX_EVENT_CHARS] throws [IOException].
     */
    @Throws(IOException::class)
    fun forEach(onEvent: (name: String, data: String) -> Boolean) {
        var name = "message"
        val data = StringBuilder()
        var hasData = false
        while (true) {
            val line = reader.readLine() ?: return // stream ended
            if (line.isEmpty()) {
                if (hasData && onEvent(name, data.toString())) return
                name = "message"
                data.setLength(0)
                hasData = false
                continue
            }
            if (line.startsWith(":")) continue // comment
            val colon = line.indexOf(':')
            val field = if (colon < 0) line else line.substring(0, colon)
            var value = if (colon < 0) "" else line.substring(colon + 1)
            if (value.startsWith(" ")) value = value.substring(1) // one leading space only
            when (field) {
                "event" -> name = value
                "data" -> {
                    if (data.length + value.length > SummaryChatLimits.MAX_EVENT_CHARS) {
                        throw IOException("event too large")
                    }
                    if (hasData) data.append('\n')
                    data.append(value)
                    hasData = true
                }
            }
        }
    }
}
