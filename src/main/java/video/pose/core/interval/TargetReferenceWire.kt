/*
 * Shrinks interval wire payloads that exceed a byte budget by swapping the embedded target profile
 * list for a fixed marker and listing each profile by id, version and SHA-256 hash, and restores
 * the list when the payload is received. encode and expand both go through transform, which finds
 * the nested canonical command text by the body's kind and uses field to rewrite only the targets
 * value. All other bytes of those strings stay as they were. expand relies on a caller-supplied
 * resolver for each profile's text and checks that text against its reference before splicing it
 * back.
 */
package video.pose.core.interval

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.*
import video.pose.core.crypto.Crypto
import video.pose.core.replication.StateObject
import video.pose.core.target.TargetProfile
import video.pose.core.util.toHex

object TargetReferenceWire {
    const val CAPABILITY = "target-profile-reference-v1"
    private const val KIND = "target-reference"
    /**
     * A one-element JSON array, so the targets value stays valid JSON while packed.
     */
    private const val MARKER = "[\"__pose_target_profiles_v1__\"]"
    /**
     * 131072 bytes; this caps the payload before packing and again after expansion.
     */
    private const val MAX_EXPANDED_BYTES = 128 * 1024

    fun required(payload: JsonObject): Boolean = payload["kind"]?.jsonPrimitive?.content == KIND

    // Packs every command and reply the plan can produce and reports whether any of them needs target references.
    fun preflight(plan: RunPlan, budget: Int = 7168): Boolean {
        // A plan without a target selection has nothing to pack, so it reports false.
        val targets = plan.targetSelection?.targets ?: return false
        var needed = false
        plan.targetCameraIds.forEach { cameraId ->
            val commands = listOf<IntervalCommand>(
                BeginInterval("c".repeat(64), plan.riderDeviceId, cameraId, plan.copy(revision = 1L)),
                EndInterval(
                    "c".repeat(64),
                    plan.riderDeviceId,
                    cameraId,
                    plan.copy(revision = Long.MAX_VALUE,
                        created = plan.created.copy(wallEpochMs = Long.MAX_VALUE, elapsedMs = Long.MAX_VALUE)),
                ),
            )
            commands.forEach { command ->
                val proof = IntervalIssuerProof(IntervalCommandWire.encode(command), "a".repeat(100))
                val request = V2LocalWire.encode(IntervalCommandDelivery(proof))
                val record = CommandRecord(
                    command, IntervalCommandResult(CommandDisposition.ACCEPTED, null, 9007199254740991L),
                    proof, (command as? BeginInterval)?.let { 9007199254740991L },
                )
                val reply = V2LocalWire.encode(IntervalCommandReply.answered(
                    StateObject(V2StateIds.commandResultKey(cameraId, command.key), 9007199254740991L,
                        V2Json.strict.encodeToString(CommandRecord.serializer(), record)),
                ))
                listOf(request, reply).forEach { item ->
                    needed = needed || V2LocalWire.payloadBytes(item) > budget
                    // The result is discarded; the call only makes preflight throw if a packed
                    // form still cannot fit the budget or the targets are invalid.
                    encode(item, targets, budget)
                }
            }
        }
        return needed
    }

    fun encode(payload: JsonObject, targets: List<TargetProfile>, budget: Int): JsonObject {
        // Payloads that already fit are returned unchanged, with no reference envelope.
        if (V2LocalWire.payloadBytes(payload) <= budget) return payload
        // Allows 1 to 16 profiles with distinct ids, matching what expand accepts.
        require(targets.size in 1..16 && targets.map { it.profileId }.distinct().size == targets.size)
        val original = payload.toString().toByteArray(Charsets.UTF_8)
        require(original.size <= MAX_EXPANDED_BYTES)
        // transform requires the embedded list to equal this serialization byte for byte;
        // otherwise it fails.
        val body = transform(payload, profiles(targets), MARKER)
        val envelope = buildJsonObject {
            put("v", 4); put("kind", KIND); put("body", body)
            put("references", JsonArray(targets.map { target ->
                buildJsonObject { put("id", target.profileId); put("version", target.version)
                    // The hash covers the profile's own serialization, which expand compares with
                    // the resolver's text.
                    put("hash", Crypto.sha256(V2Json.strict.encodeToString(TargetProfile.serializer(), target).toByteArray(Charsets.UTF_8)).toHex()) }
            }))
        }
        require(V2LocalWire.payloadBytes(envelope) <= budget) { "target_reference_payload_too_large" }
        return envelope
    }

    suspend fun expand(
        payload: JsonObject,
        resolve: suspend (String, Long) -> String?,
    ): JsonObject {
        // Payloads whose kind is not the reference kind pass through untouched.
        if (!required(payload)) return payload
        // The envelope must have exactly these four keys and version 4.
        require(payload.keys == setOf("v", "kind", "body", "references") &&
            payload["v"] == JsonPrimitive(4))
        val refs = payload.getValue("references").jsonArray
        require(refs.size in 1..16)
        val ids = HashSet<String>()
        val exact = ArrayList<String>(refs.size)
        refs.forEach {
            val ref = it.jsonObject
            require(ref.keys == setOf("id", "version", "hash"))
            val id = ref.getValue("id").jsonPrimitive.content
            val version = ref.getValue("version").jsonPrimitive.long
            // Ids must be unique and at most 128 characters long, and versions must be positive.
            require(id.length <= 128 && ids.add(id) && version > 0)
            // A null from the resolver means the profile is not available locally, so expansion
            // fails.
            val text = resolve(id, version) ?: error("target_profile_not_prepared")
            // Each resolved profile may be at most 16384 bytes.
            require(text.toByteArray(Charsets.UTF_8).size <= 16 * 1024)
            require(Crypto.sha256(text.toByteArray(Charsets.UTF_8)).toHex() ==
                ref.getValue("hash").jsonPrimitive.content) { "target_profile_hash_conflict" }
            val profile = V2Json.strict.decodeFromString(TargetProfile.serializer(), text)
            // A text that matches the hash but names a different id or version is rejected.
            require(profile.profileId == id && profile.version == version)
            exact += text
        }
        // The resolved texts are joined with commas inside brackets and replace the marker array
        // in the order of the references.
        val expanded = transform(payload.getValue("body").jsonObject, MARKER, exact.joinToString(",", "[", "]"))
        require(V2LocalWire.payloadBytes(expanded) <= MAX_EXPANDED_BYTES)
        return expanded
    }

    private fun profiles(values: List<TargetProfile>): String =
        V2Json.strict.encodeToString(ListSerializer(TargetProfile.serializer()), values)

    // Replaces the raw text of the value at [path] in [text], leaving every other byte untouched.
    private fun field(text: String, path: List<String>, change: (String) -> String): String {
        // Index just past the JSON value starting at [start].
        fun end(start: Int, depth: Int = 0): Int {
            // Nesting deeper than 64 levels is rejected.
            require(depth <= 64) { "json_depth" }
            var i = start
            // For the string "a\"b", the scan skips the escaped pair and returns the index just
            // past the final quote.
            if (text[i] == '"') {
                var j = i + 1
                while (j < text.length) {
                    if (text[j] == '\\') {
                        j += 2
                        continue
                    }
                    if (text[j++] == '"') return j
                }
                error("json_string")
            }
            // Numbers, booleans and null run until a comma, closing bracket or whitespace.
            if (text[i] != '{' && text[i] != '[') {
                while (i < text.length && text[i] !in ",}] \n\r\t") i++
                return i
            }
            val close = if (text[i] == '{') '}' else ']'
            i++
            while (i < text.length) {
                if (text[i] == close) return i + 1
                // Characters outside strings and nested containers are skipped, so brackets inside
                // strings never close the container.
                if (text[i] != '"' && text[i] != '{' && text[i] != '[') {
                    i++
                    continue
                }
                i = end(i, depth + 1)
            }
            error("json_container")
        }

        fun locate(start: Int, depth: Int): IntRange? {
            // A path step that lands on anything other than an object counts as not found.
            if (text[start] != '{') return null
            var i = start + 1
            while (i < text.length) {
                // Skips separators before each key; the key text is then decoded so escaped keys
                // compare by value.
                while (text[i].isWhitespace() || text[i] == ',') i++
                if (text[i] == '}') return null
                val keyEnd = end(i)
                val key = V2Json.strict.parseToJsonElement(text.substring(i, keyEnd)).jsonPrimitive.content
                var colon = keyEnd
                while (text[colon].isWhitespace()) colon++
                var valueStart = colon + 1
                require(text[colon] == ':')
                while (text[valueStart].isWhitespace()) valueStart++
                i = end(valueStart)
                if (key == path[depth]) {
                    // The first matching key wins; intermediate steps recurse into that key's
                    // value.
                    return if (depth == path.lastIndex) valueStart until i else locate(valueStart, depth + 1)
                }
            }
            return null
        }

        val range = locate(0, 0) ?: error("target_reference_field_missing")
        // Only the located range is rebuilt, so other whitespace and key order are preserved.
        return text.replaceRange(range, change(text.substring(range)))
    }

    private fun canonical(text: String, old: String, new: String): String =
        field(text, listOf("payload", "targetSelection", "targets")) {
            // The current targets text must equal the expected one exactly; a different order or
            // formatting fails here.
            require(it == old) { "target_reference_profile_order" }
            new
        }

    private fun transform(payload: JsonObject, old: String, new: String): JsonObject {
        val text = payload.toString()
        // The string-valued fields are decoded, rewritten, then re-encoded as JSON strings so they
        // are spliced back with escaping intact.
        val transformed = when (payload.getValue("kind").jsonPrimitive.content) {
            "interval-command" -> field(text, listOf("payload", "proof", "canonicalCommand")) { token ->
                val raw = V2Json.strict.parseToJsonElement(token).jsonPrimitive.content
                JsonPrimitive(canonical(raw, old, new)).toString()
            }
            "interval-result" -> field(text, listOf("payload", "record", "content")) { token ->
                var raw = V2Json.strict.parseToJsonElement(token).jsonPrimitive.content
                // A result record holds the targets twice: once in the command's plan and once
                // inside the issuer proof's canonical command. Both are swapped.
                raw = field(raw, listOf("command", "plan", "targetSelection", "targets")) {
                    require(it == old)
                    new
                }
                JsonPrimitive(field(raw, listOf("issuerProof", "canonicalCommand")) { proofToken ->
                    JsonPrimitive(canonical(V2Json.strict.parseToJsonElement(proofToken).jsonPrimitive.content, old, new)).toString()
                }).toString()
            }
            else -> error("invalid_target_reference_kind")
        }
        // The rewritten text is parsed again, so a broken splice fails here rather than producing
        // a malformed object.
        return V2Json.strict.parseToJsonElement(transformed).jsonObject
    }

}
