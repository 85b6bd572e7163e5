/*
 * Client for the backend's link-import jobs. Every request goes through call, which turns
 * transport failures into a null response and lets cancellation through. Each operation then maps
 * status and body onto its result: list and retry give null on any failure, start gives Started or
 * Refused with a reason code, and remove reports success. Query and path values are passed through
 * http.query before they go into the URL.
 */
package video.pose.app.ui.media

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.interval.V2Http

/**
 * The [LinkImportRemote] of the backend's link-import jobs, on the v2 HTTP machinery:
 * `GET /imports/links?channel=` → `{jobs[]}`, `POST /imports/links` (`{url, channel, folder, public?}`)
 * → `{job}`, `POST /imports/links/{id}/retry` → `{job}`, `DELETE /imports/links/{id}`.
 */
internal class HttpLinkImports(baseUrl: String, credential: () -> String) : LinkImportRemote {
    private val http = V2Http(baseUrl, credential)

    override suspend fun list(channel: String): List<LinkJob>? =
        call("GET", "$PATH?channel=${http.query(channel)}")
            ?.takeIf { it.status in 200..299 }?.let { LinkImportWire.decodeJobs(it.body) }

    override suspend fun start(url: String, channel: String, folder: String?, isPublic: Boolean): LinkStart {
        // A null response, meaning the transport failed, is refused with the "network" reason.
        val resp = call("POST", PATH, LinkImportWire.encodeStart(url, channel, folder, isPublic))
            ?: return LinkStart.Refused(TRANSPORT)
        val job = if (resp.status in 200..299) LinkImportWire.decodeJob(resp.body) else null
        // A 2xx whose body does not decode also ends here. The reason is the body's string "code",
        // or else "http_" plus the status: a 409 without a code gives "http_409".
        return job?.let { LinkStart.Started(it) } ?: LinkStart.Refused(code(resp.body) ?: "http_${resp.status}")
    }

    override suspend fun retry(id: String): LinkJob? =
        call("POST", "$PATH/${http.query(id)}/retry", "{}")
            ?.takeIf { it.status in 200..299 }?.let { LinkImportWire.decodeJob(it.body) }

    /**
     * A 404 counts as removed, so deleting a job that is already gone succeeds. A null status from
     * a transport failure gives false.
     */
    override suspend fun remove(id: String): Boolean =
        call("DELETE", "$PATH/${http.query(id)}")?.status.let { it != null && (it in 200..299 || it == 404) }

    private suspend fun call(method: String, path: String, body: String? = null): V2Http.Response? = try {
        http.execute(method, path, body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Gives null for a body that fails to parse, is not an object, or has no string "code" field.
     */
    private fun code(body: String): String? = runCatching {
        ((json.parseToJsonElement(body) as JsonObject)["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }.getOrNull()

    private companion object {
        const val PATH = "/imports/links"
        const val TRANSPORT = "network"
        val json = Json { ignoreUnknownKeys = true }
    }
}
