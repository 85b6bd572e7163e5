package video.pose.app.album

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wire contract for the remote saved-comparison mailbox. The descriptor travels as a parsed JSON element of the [ComparisonDescriptorCodec] document.
 */
object SavedComparisonWire {

    const val VERSION = "saved-comparisons-v1"

    const val KIND_PUT = "put"
    const val KIND_DELETE = "delete"

    /** `{ "title": …, "descriptor": <document> }`. The descriptor is embedded as a JSON element, not as a string value. */
    fun putPayload(title: String, descriptorJson: String): String {
        // Re-encode the decoded document when it decodes and encodes cleanly; otherwise send the given bytes verbatim.
        val canonical = ComparisonDescriptorCodec.decode(descriptorJson)?.let {
            runCatching { ComparisonDescriptorCodec.encode(it) }.getOrNull()
        }
        return buildJsonObject {
            put("title", title)
            put("descriptor", Json.parseToJsonElement(canonical ?: descriptorJson))
        }.toString()
    }

    @Throws(UnsupportedEncodingException::class)
    fun pullPath(after: Long, account: String): String =
        "saved-comparisons?after=$after&account=${URLEncoder.encode(account, "UTF-8")}"

    fun pushRequest(ops: List<PushOp>, account: String): String {
        val body = buildJsonObject {
            put("v", VERSION)
            put("account", account)
            put("ops", buildJsonArray {
                ops.forEach { op ->
                    add(buildJsonObject {
                        put("kind", op.kind)
                        put("requestId", op.requestId)
                        put("projectId", op.projectId)
                        put("expectedRevision", op.expectedRevision)
                        if (op.kind == KIND_PUT) {
                            put("title", op.title)
                            put("descriptor", Json.parseToJsonElement(op.descriptorJson))
                        }
                    })
                }
            })
        }
        return body.toString()
    }

    /**
     * Retirement receipt as JSON; [ComparisonRetirementReceipt.destinationId] is written as JSON null when absent.
     */
    fun receiptJson(receipt: ComparisonRetirementReceipt): String =
        buildJsonObject {
            put("originId", receipt.originId)
            put("sourceProjectId", receipt.sourceProjectId)
            put("destinationId", receipt.destinationId?.let { JsonPrimitive(it) } ?: JsonNull)
        }.toString()

    fun deleteBody(requestId: String, projectId: String, expectedRevision: Long): PushOp =
        PushOp(
            kind = KIND_DELETE,
            requestId = requestId,
            projectId = projectId,
            expectedRevision = expectedRevision,
            title = "",
            descriptorJson = "",
        )
}
