package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.interval.PoseV2Database

// Settling of adoptions: rows waiting for adoption are read per namespace, their receipts are parsed,
// and rows whose destination has caught up are written back.
// Members of the class used here and declared with the rest of it:
//   companion object { val UNREACHABLE_RETRY_MS: List<Long> }
//   fun getDao(): ClipMetadataDao
//   suspend fun sync(background: Boolean): Boolean
//   private suspend fun <T> fenced(fence: Fence, block: suspend () -> T): T
//   class Fence
class ClipMetadataSync(
    private val db: PoseV2Database,
    private val owner: String,
) {
    private suspend fun settleAdoptions(fence: Fence) {
        fenced(fence) {
            fun JsonObject.field(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

            // The second namespace is searched only when the fence carries a principal.
            val namespaces =
                listOfNotNull(owner, fence.principal?.let { pendingMetadataOwner(owner, it) })
            for (namespace in namespaces) {
                for (row in getDao().all(namespace).filter { it.conflictError == "adoption_pending" }) {
                    // A receipt that is absent, unparsable or not a JSON object leaves the row
                    // pending rather than failing the pass.
                    val receipt =
                        runCatching { Json.parseToJsonElement(row.receiptJson.orEmpty()) as JsonObject }
                            .getOrNull() ?: continue
                    val status = receipt["status"]?.jsonPrimitive?.contentOrNull
                    // A missing status, or any status other than these two, keeps the row pending.
                    if (status !in setOf("applied", "retired")) continue
                    val destination = receipt["destination"] as? JsonObject ?: continue
                    // Any missing destination field or non-numeric destinationSeq skips the row.
                    val sessionId = destination.field("sessionId") ?: continue
                    val runId = destination.field("runId") ?: continue
                    val destinationId = destination.field("id") ?: continue
                    val riderId = destination.field("riderId") ?: continue
                    val sequence = receipt["destinationSeq"]?.jsonPrimitive?.longOrNull ?: continue
                    // A missing destination record counts as sequence -1, so it never matches; any
                    // kind other than cue or mark stays pending. For example, a destination at seq
                    // 7 settles a receipt with destinationSeq 7, but one at seq 6 does not.
                    val adopted =
                        when (destination.field("kind")) {
                            "cue" ->
                                (getDao().sync(owner, sessionId, runId, "cue:$destinationId")?.seq
                                    ?: -1L) >= sequence
                            "mark" ->
                                (confirmed(db.runMarkDao(), owner, riderId, sessionId, runId, destinationId)?.seq
                                    ?: -1L) >= sequence
                            else -> false
                        }
                    // Only rows whose destination has reached the receipt's sequence leave adoption_pending;
                    // all others stay pending.
                    if (adopted) getDao().put(row.copy(dirty = false, retryAt = 0L, conflictError = null))
                }
            }
        }
    }
}
