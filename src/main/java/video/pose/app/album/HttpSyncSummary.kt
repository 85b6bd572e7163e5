package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/**
 * Implementação HTTP de [SyncSummaryRemote] sobre `GET /media/v4/sync/summary`,
 * com transporte serializado via [HttpReplayManifest.Lane]. Qualquer falha
 * (timeout, erro de rede, status fora de 2xx, body inválido) vira `null`.
 */
class HttpSyncSummary(
    baseUrl: String,
    credential: () -> String,
) : SyncSummaryRemote {

    // Lane próprio (`pose-sync-summary`) que também serve de executor do V2Http.
    private val lane = HttpReplayManifest.Lane("pose-sync-summary")
    private val http = V2Http(
        baseUrl,
        credential,
        5000,
        15000,
        20000L,
        lane = lane,
    )

    override suspend fun summary(channel: String?): SyncSummary? {
        // channel codificado pelo próprio V2Http.
        val q = if (channel != null) "?channel=" + http.query(channel) else ""
        val r = try {
            lane.lock()
            try {
                // Espera o lane ficar ocioso por até 5 s; se não ficar, desiste.
                withTimeoutOrNull(5000L) { lane.idle() }
                    ?.let {
                        http.execute(
                            "GET",
                            "/media/v4/sync/summary$q",
                            null,
                            16384,
                        )
                    }
            } finally {
                // Runs even when execute throws or the idle wait gives up, so the lane is never
                // left locked.
                lane.unlock()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // A null here means the lane did not become idle within 5 s.
        if (r == null) return null
        if (r.status !in 200..299) return null
        // Parse errors and the IAE from a `v` other than 1 also end as null.
        return runCatching { decode(r.body) }.getOrNull()
    }

    companion object {
        /**
         * Decodifica o body do summary. `v != 1` → IAE. Campos ausentes,
         * não numéricos ou negativos viram `null`.
         */
        fun decode(body: String): SyncSummary {
            val o = Json.parseToJsonElement(body).jsonObject
            // Fails when `v` is missing, non-numeric or any value but 1.
            require(o["v"].int() == 1)

            fun seq(
                obj: String,
                field: String,
            ): Long? = decodeNum((o[obj] as? JsonObject)?.get(field))

            return SyncSummary(
                decodeStr((o["library"] as? JsonObject)?.get("scope")),
                seq("library", "seq"),
                seq("library", "folders")?.let { it.toInt() },
                seq("library", "members")?.let { it.toInt() },
                seq("marks", "seq"),
                seq("marks", "live")?.let { it.toInt() },
                seq("metadata", "seq"),
                seq("runs", "count")?.let { it.toInt() },
                seq("marks", "head"),
                seq("metadata", "head"),
            )
        }

        private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull

        private fun decodeStr(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull

        private fun decodeNum(e: JsonElement?): Long? {
            val p = e as? JsonPrimitive
            // Aceita número ou string numérica; negativo vira null.
            val num = p?.longOrNull ?: p?.contentOrNull?.toLongOrNull()
            // For example, 42 or "42" gives 42, while -1 gives null.
            return num?.takeIf { it >= 0 }
        }
    }
}
