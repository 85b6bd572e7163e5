package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class HttpChat : ChatRemote {
    private fun voiceInventory(root: JsonObject): ChatVoiceInventory {
        val end = root["end"] as? JsonObject
        // Bare numbers in have are taken first. Only when have is absent do the idx fields of
        // chunks supply the indexes.
        val have = (root["have"] as? JsonArray)?.map { it.count().toInt() }
            ?: root.array("chunks").map {
                ((it as? JsonObject) ?: throw IllegalArgumentException("chunks")).count("idx").toInt()
            }
        val expected = root.countOrNull("expected")?.toInt() ?: end?.countOrNull("chunks")?.toInt()
        // Explicit pairs are inclusive ranges of the form [first, last]. A non-pair or non-integer
        // entry makes the whole inventory fail.
        val missing = (root["missing"] as? JsonArray)?.map {
            val pair = it as? JsonArray ?: throw IllegalArgumentException("missing")
            require(pair.size == 2) { "missing" }
            val first = (pair[0] as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("missing")
            val last = (pair[1] as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("missing")
            first.toInt()..last.toInt()
        } ?: run {
            // Derive the gaps from the chunk indexes that are not held yet.
            val seen = have.toSet()
            val gaps = mutableListOf<IntRange>()
            var start = -1
            // With no expected count this loop never runs and no gaps are reported. With expected
            // 5 and have [1, 3], the gaps are 0..0, 2..2 and 4..4.
            repeat(expected ?: 0) { i ->
                if (i in seen) {
                    if (start >= 0) {
                        gaps += start until i
                        start = -1
                    }
                } else if (start < 0) {
                    start = i
                }
            }
            // Closes a gap that runs to the last expected index.
            if (start >= 0) gaps += start until (expected ?: 0)
            gaps
        }
        // A malformed end envelope yields null instead of failing the inventory. Either a nested
        // end object or the end object itself is accepted.
        val endEnvelope = end?.let { endObject ->
            runCatching {
                envelope(endObject["end"] as? JsonObject ?: endObject)
            }.getOrNull()
        }
        // The more flag must be a JSON boolean. A quoted "true" or an absent flag counts as false.
        return ChatVoiceInventory(
            endEnvelope,
            end?.stringOrNull("sig"),
            expected,
            have,
            missing,
            (root["more"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: false
        )
    }

    private fun envelope(o: JsonObject): String =
        ChatEnvelope.canonicalUnsigned(o.toString()) ?: throw IllegalArgumentException("canonical")
    private fun JsonObject.string(name: String): String =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
    private fun JsonObject.stringOrNull(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.boolean(name: String): Boolean =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: throw IllegalArgumentException(name)
    /**
     * Negative and quoted numbers are rejected. JsonElement.count below accepts negatives.
     */
    private fun JsonObject.count(name: String): Long =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException(name)
    private fun JsonObject.countOrNull(name: String): Long? =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    private fun JsonElement.count(): Long =
        (this as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: throw IllegalArgumentException("number")
    private fun JsonObject.array(name: String): JsonArray = get(name) as? JsonArray ?: throw IllegalArgumentException(name)
    private fun JsonObject.obj(name: String): JsonObject = get(name) as? JsonObject ?: throw IllegalArgumentException(name)
    private fun pushBody(liveMs: Long, messages: List<ChatPushMessage>): String = buildJsonObject {
        put("live", clampLive(liveMs))
        putJsonArray("messages") {
            messages.forEach {
                add(buildJsonObject {
                    put("envelope", Json.parseToJsonElement(it.envelope))
                    put("sig", it.sig)
                })
            }
        }
    }.toString()
    private class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
    companion object {
        // The handler may be replaced from another thread and must be seen by callers at once.
        @Volatile
        var onSignedOut: () -> Unit = {}
        // Only a 401 whose JSON body has code signed_out counts. An unparseable body counts as not
        // signed out.
        internal fun signedOut(status: Int, body: ByteArray): Boolean = status == 401 &&
            runCatching {
                val element = Json.parseToJsonElement(String(body, Charsets.UTF_8))
                ((element as? JsonObject)?.get("code") as? JsonPrimitive)?.content == "signed_out"
            }.getOrDefault(false)
        // Values up to 1 ms disable live waiting; longer ones are capped at 10 s.
        fun clampLive(liveMs: Long): Long = if (liveMs <= 1) 0 else liveMs.coerceAtMost(10_000)
        // Each group holds at most 50 messages, and its full serialized body stays within 245,760
        // bytes. A single message that cannot fit on its own throws instead of forming a group.
        fun boundMessageGroups(
            context: ChatDispatchContext,
            liveMs: Long,
            messages: List<ChatPushMessage>
        ): List<List<ChatPushMessage>> {
            val groups = mutableListOf<List<ChatPushMessage>>()
            var pending = mutableListOf<ChatPushMessage>()
            messages.forEach { message ->
                val candidate = pending + message
                if (candidate.size > 50 ||
                    boundPushBody(context, liveMs, candidate).toByteArray(Charsets.UTF_8).size > 245_760
                ) {
                    require(pending.isNotEmpty()) { "bound item too large" }
                    groups += pending.toList()
                    pending = mutableListOf(message)
                    // The message that started the new group must fit alone.
                    require(boundPushBody(context, liveMs, pending).toByteArray(Charsets.UTF_8).size <= 245_760)
                } else pending += message
            }
            if (pending.isNotEmpty()) groups += pending.toList()
            return groups
        }

        internal fun boundPushBody(
            context: ChatDispatchContext,
            liveMs: Long,
            messages: List<ChatPushMessage>
        ): String {
            // Live values up to 15,000 ms are accepted, though the body carries at most 10,000.
            require(messages.size in 1..50 &&
                liveMs in 0..15_000)
            return buildJsonObject {
                put("scope", buildJsonObject {
                    put("group", context.group)
                    put("generation", context.generation)
                })
                put("live", clampLive(liveMs))
                putJsonArray("messages") {
                    messages.forEach { message ->
                        require(message.sig.isNotBlank() &&
                            message.sig.length <= 256)
                        require(ChatEnvelope.validateRawEnvelope(message.envelope) == null)
                        val decoded = ChatEnvelope.decodeEnvelope(message.envelope)
                        // Every message must belong to this scope's group and match its decoded
                        // id.
                        require(decoded.id == message.id && decoded.group == context.group)
                        add(buildJsonObject {
                            // The envelope is embedded as a JSON object rather than a string, so
                            // invalid JSON throws here.
                            put("envelope", Json.parseToJsonElement(message.envelope))
                            put("sig", message.sig)
                        })
                    }
                }
            }.toString()
        }

        fun messageGroups(messages: List<ChatPushMessage>): List<List<ChatPushMessage>> {
            val groups = mutableListOf<MutableList<ChatPushMessage>>()
            var current = mutableListOf<ChatPushMessage>()
            var size = 13
            messages.forEach { message ->
                val item = pushMessageBytes(message)
                // A group is only closed when it is non-empty, so an oversized message still gets
                // a group of its own.
                if (current.isNotEmpty() && (current.size >= 50 || size + item + 1 > 245_760)) {
                    groups += current
                    current = mutableListOf(); size = 13
                }
                current += message
                size += item + 1
            }
            if (current.isNotEmpty()) groups += current
            return groups
        }
    }
}
