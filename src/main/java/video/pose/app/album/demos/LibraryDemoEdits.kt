package video.pose.app.album.demos

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.app.interval.V2Http

/** [DemoEdits] posting `library-v1` operations. Each write carries one minted operation id and is
 * only sent and accepted while the authority read before it is still current. */
class LibraryDemoEdits(
    baseUrl: String,
    credential: () -> String,
    private val currentAuthority: () -> DemoAuthority,
    private val mint: () -> String = DemoIds::mint,
) : DemoEdits {
    private val http = V2Http(baseUrl, credential, 10_000, 20_000, 30_000L, lane = HttpDemos.LANE)

    override suspend fun rename(entry: DemoEntry.Published, title: String): DemoEntry.Published? {
        // The trimmed name is both validated and sent, e.g. "  Clip " becomes "Clip".
        val name = title.trim()
        if (!DemoLimits.validTitle(name)) return null
        return if (op(buildJsonObject {
            put("kind", "item.rename")
            put("ref", DemoClips.ref(entry.id))
            put("name", name)
        })) entry.copy(title = name, version = entry.version + 1) else null
    }

    override suspend fun trash(entry: DemoEntry.Published): Boolean = op(buildJsonObject {
        put("kind", "item.trash")
        putJsonArray("refs") { add(JsonPrimitive(DemoClips.ref(entry.id))) }
    })

    /** Posts one operation under the current authority and reports whether the server confirmed it. */
    private suspend fun op(fields: JsonObject): Boolean {
        val authority = currentAuthority()
        // With no account nothing is minted or sent.
        if (authority.account.isEmpty()) return false
        val opId = mint()
        val body = buildJsonObject {
            put("v", LIBRARY_VERSION)
            // opId goes in first, so an opId key in fields would replace the minted one.
            putJsonArray("ops") { add(JsonObject(mapOf("opId" to JsonPrimitive(opId)) + fields)) }
        }.toString()
        val response = try {
            HttpDemos.LANE.inTurn {
                // Authority moved while queued: nothing is sent.
                if (currentAuthority() != authority) return false
                http.execute("POST", "/library/demos/ops", body, 65536)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of reading a plain
            // refusal.
            throw e
        } catch (e: Exception) {
            return false
        }
        // Authority is compared again after the reply, so a write that finishes after a switch
        // reports false even if the server applied it.
        if (currentAuthority() == authority && response.status in 200..299) {
            return opResult(response.body, opId)
        }
        return false
    }

    companion object {
        const val LIBRARY_VERSION = "library-v1"

        /** Whether the single result of a `library-v1` write response names [opId] with `ok` true.
         * Any malformed response counts as not confirmed. */
        internal fun opResult(text: String, opId: String): Boolean = runCatching {
            val document = DemoJson.body(text)
            require(DemoJson.string(document, "v") == LIBRARY_VERSION)
            // single() throws on zero or several results, which makes the write count as
            // unconfirmed.
            val result = (document.getValue("results") as JsonArray).single() as JsonObject
            DemoJson.string(result, "opId") == opId && (result["ok"] as? JsonPrimitive)?.content == "true"
        }.getOrDefault(false)
    }
}
