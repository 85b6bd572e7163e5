package video.pose.app.chat

import java.util.concurrent.CancellationException
import video.pose.app.interval.V2Http

// Pulls and pushes schedule templates over HTTP. Any failure or non-2xx
// answer yields null.
class HttpScheduleTemplates(
    baseUrl: String,
    credential: () -> String,
) : ScheduleTemplatesPort {
    private val http = V2Http(baseUrl, credential, 5000, 15000, 20000L, slowLane = true)

    // Response body cap for both calls.
    private companion object {
        const val MAX_BODY = 256 * 1024
    }

    // Cancellation is rethrown; any other exception yields null.
    override suspend fun pull(after: Long): ScheduleTemplates.Page? {
        val answer = try {
            // Asks for at most 200 templates per page, starting after the given value.
            http.execute("GET", "/schedule-templates?after=$after&limit=200", null, MAX_BODY)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a null result.
            throw e
        } catch (e: Exception) {
            return null
        }
        // A non-2xx answer yields null without parsing the body.
        if (answer.status !in 200..299) return null
        return ScheduleTemplates.parsePage(answer.body)
    }

    override suspend fun push(ops: List<ScheduleTemplates.Op>): List<ScheduleTemplates.OpResult>? {
        val answer = try {
            http.execute("POST", "/schedule-templates", ScheduleTemplates.pushBody(ops), MAX_BODY)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (answer.status !in 200..299) return null
        // Parsing also receives ops, the list that was just pushed.
        return ScheduleTemplates.parseResults(answer.body, ops)
    }
}
