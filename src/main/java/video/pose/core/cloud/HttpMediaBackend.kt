/*
 * Implements MediaBackend over HTTP. Each public method builds a path under baseUrl and sends it
 * through request, which runs on the IO dispatcher, attaches the bearer credential and returns the
 * response body as text. Callers decode that text into RemoteAsset or Scope.
 */
package video.pose.core.cloud

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * HttpMediaBackend talks to the media-management backend over HTTP, sending JSON bodies and
 * authenticating every request with a bearer credential.
 */
class HttpMediaBackend(
    override val baseUrl: String,
    private val credential: () -> String,
) : MediaBackend {

    /**
     * Lets responses carry fields that RemoteAsset does not declare without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun request(method: String, path: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
            val connection = PoseApiConnection.open(URL("$baseUrl$path")).apply {
                // Redirects are not followed, so a 3xx status falls outside 200..299 and throws
                // BackendException.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 300_000
                requestMethod = method
                // The credential lambda is called on every request, so each call uses its current
                // value.
                setRequestProperty("Authorization", "Bearer ${credential()}")
            }
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Any non-2xx status throws before the body is read, carrying the status code.
                if (connection.responseCode !in 200..299) throw BackendException(connection.responseCode)
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on both success and failure, so a thrown BackendException still releases
                // the connection.
                connection.disconnect()
            }
        }

    override suspend fun register(intent: UploadIntent): RemoteAsset {
        val payload = buildJsonObject {
            put("generation", intent.generation)
            put("size", intent.size)
            put("sha256", intent.sha256)
        }.toString()
        val response = request("PUT", "/assets/${intent.assetId}", payload)
        return json.decodeFromString(RemoteAsset.serializer(), response)
    }

    override suspend fun lookup(assetId: String): RemoteAsset =
        json.decodeFromString(RemoteAsset.serializer(), request("GET", "/assets/$assetId"))

    override suspend fun recover(assetId: String): RemoteAsset =
        json.decodeFromString(RemoteAsset.serializer(), request("POST", "/assets/$assetId/recover", "{}"))

    /**
     * Delegates to scope, so this issues the same POST and discards the TTL.
     */
    override suspend fun token(assetId: String): String = scope(assetId).token

    override suspend fun scope(assetId: String): Scope {
        val response = request("POST", "/assets/$assetId/token", "{}")
        val obj = json.parseToJsonElement(response).jsonObject
        return Scope(
            token = obj.getValue("token").jsonPrimitive.content,
            ttlMs = obj["expiresInMs"]?.jsonPrimitive?.longOrNull ?: 60_000,
        )
    }

}
