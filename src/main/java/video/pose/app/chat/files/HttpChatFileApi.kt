package video.pose.app.chat.files

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.*
import video.pose.app.interval.V2Http

/**
 * `POST /chat/files/grants`, `/confirm`, `/read` and `GET /chat/files/state`, on a V2Http built
 * from the given base URL and credential. Classification is **by HTTP status**: 2xx with a JSON
 * object body → [FileAnswer.Ok], 429/5xx/transport → [FileAnswer.Retry], everything else (including
 * a 2xx whose body is not a JSON object) → [FileAnswer.Refused]. The error `code` from the body is
 * carried along in Retry/Refused.
 *
 * Each call is bounded and non-streaming: the JSON body is capped by [V2Http.execute]
 * (timeouts 5000 / 30000 / 40000, body cap 1 MiB) and parsed from a String. Each method reads its
 * fields in [parse], so any parse fault (missing field, wrong type, `content.toInt()`, casts) becomes
 * `FileAnswer.Retry(200, "shape")` instead of being thrown to the caller.
 */
class HttpChatFileApi(baseUrl: String, credential: () -> String) : ChatFileApi {
    private val http = V2Http(baseUrl, credential, 5_000, 30_000, 40_000L)

    private suspend fun call(method: String, path: String, body: String?): FileAnswer<JsonObject> {
        try {
            val response = http.execute(method, path, body, 1_048_576)
            val s = response.status
            // A body that is not JSON, or not a JSON object, gives a null root instead of
            // throwing, so an error status with a plain-text body still keeps its status, with a
            // null code.
            val root = runCatching { Json.parseToJsonElement(response.body) as? JsonObject }.getOrNull()
            val code = (root?.get("code") as? JsonPrimitive)?.contentOrNull
            return when {
                // A 2xx with a null root matches neither this branch nor the next, so it ends up
                // as Refused, not Retry.
                s in 200..299 && root != null -> FileAnswer.Ok(root)
                s == 429 || s >= 500 -> FileAnswer.Retry(s, code)
                else -> FileAnswer.Refused(s, code)
            }
        } catch (e: CancellationException) {
            // This clause must stay above the Exception one: CancellationException is an
            // Exception, so the broader catch would otherwise turn a cancelled call into Retry(0,
            // null).
            throw e  // cancellation is never swallowed
        } catch (_: Exception) {
            // Status 0 marks a failure with no HTTP status to report.
            return FileAnswer.Retry(0, null)       // any other failure is retryable
        }
    }

    // A 2xx whose body has an unexpected shape becomes Retry, never Ok(garbage).
    private fun <T> parse(answer: FileAnswer<JsonObject>, read: (JsonObject) -> T): FileAnswer<T> = when (answer) {
        is FileAnswer.Ok -> runCatching { read(answer.value) }.fold(
            onSuccess = { FileAnswer.Ok(it) },
            onFailure = { FileAnswer.Retry(200, "shape") },
        )
        is FileAnswer.Refused -> answer
        is FileAnswer.Retry -> answer
    }

    override suspend fun grants(group: String, file: String, chunks: List<Int>): FileAnswer<FileGrants> {
        val body = buildJsonObject { put("group", group); put("file", file); putJsonArray("chunks") { chunks.forEach { add(JsonPrimitive(it)) } } }
        // "grants" and each entry's "i", "url" and "expiresAtMs" are required; if one is absent,
        // parse returns Retry(200, "shape"). A non-numeric expiresAtMs becomes 0, and "headers"
        // and "done" default to empty.
        return parse(call("POST", "/chat/files/grants", body.toString())) { o ->
            FileGrants(
                (o["grants"] as JsonArray).map { g -> val go = g as JsonObject; FileGrant((go["i"] as JsonPrimitive).content.toInt(), (go["url"] as JsonPrimitive).content, (go["headers"] as? JsonObject)?.mapValues { (it.value as JsonPrimitive).content } ?: emptyMap(), (go["expiresAtMs"] as JsonPrimitive).longOrNull ?: 0L) },
                (o["done"] as? JsonArray)?.map { (it as JsonPrimitive).content.toInt() }?.toSet() ?: emptySet(),
            )
        }
    }

    override suspend fun confirm(group: String, file: String, parts: List<FilePart>): FileAnswer<FileConfirmed> {
        val body = buildJsonObject { put("group", group); put("file", file); putJsonArray("parts") { parts.forEach { add(buildJsonObject { put("i", it.index); put("bytes", it.ciphertextBytes); put("sha256", it.sha256) }) } } }
        // "missing" defaults to an empty set and "state" to an empty string.
        return parse(call("POST", "/chat/files/confirm", body.toString())) { o ->
            FileConfirmed(
                (o["missing"] as? JsonArray)?.map { (it as JsonPrimitive).content.toInt() }?.toSet() ?: emptySet(),
                (o["state"] as? JsonPrimitive)?.contentOrNull ?: "",
            )
        }
    }

    /**
     * Only "state" is required; "missing" defaults to an empty list and "more" to false.
     */
    override suspend fun state(group: String, file: String): FileAnswer<FileServerState> = parse(
        answer = call("GET", "/chat/files/state?group=${http.query(group)}&file=${http.query(file)}", null),
        read = { o -> FileServerState((o["state"] as JsonPrimitive).content, (o["missing"] as? JsonArray)?.map { (it as JsonPrimitive).content.toInt() } ?: emptyList(), (o["more"] as? JsonPrimitive)?.booleanOrNull ?: false) },
    )

    override suspend fun read(group: String, file: String, chunks: List<Int>): FileAnswer<List<FileReadUrl>> {
        val body = buildJsonObject { put("group", group); put("file", file); putJsonArray("chunks") { chunks.forEach { add(JsonPrimitive(it)) } } }
        // Only "urls" and each entry's "i" and "url" are required; expiresAtMs defaults to 0 and
        // ctSha256 to null.
        return parse(call("POST", "/chat/files/read", body.toString())) { o ->
            (o["urls"] as JsonArray).map { u -> val uo = u as JsonObject; FileReadUrl((uo["i"] as JsonPrimitive).content.toInt(), (uo["url"] as JsonPrimitive).content, (uo["expiresAtMs"] as? JsonPrimitive)?.longOrNull ?: 0L, (uo["ctSha256"] as? JsonPrimitive)?.contentOrNull) }
        }
    }
}
