/*
 * Holds one recording output: a key, digests, policies and a list of timed inputs, each carrying
 * JSON asset objects. encode writes it as JSON through RecordingOutputWire.json, and digest hashes
 * the re-parsed form of that JSON. validate checks fields and per-input assets first, then the
 * summed duration and the encoded size.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class RecordingOutputSource(
    val key: RecordingOutputKey,
    val acceptedPlanDigest: String,
    val executionRevision: String,
    val executionDigest: String,
    val originEvidenceDigest: String,
    val logicalBoundsDigest: String,
    val inputs: List<RecordingOutputInput>,
    val audioPolicy: String,
    val filterPolicy: String = "ordinary",
    val producerVersion: String = "android-media3-recording-v2",
) {
    fun encode(): String = RecordingOutputWire.json.encodeToString(serializer(), this)

    /**
     * Re-parses the encoded string so the hash is taken over the JSON element tree rather than the
     * raw text.
     */
    fun digest(): String = RecordingOutputWire.digest(RecordingOutputWire.json.parseToJsonElement(encode()))

    /**
     * Sums each input's to minus from span, with overflow raising ArithmeticException; inputs
     * 0..1000 and 500..2500 give 1000 + 2000 = 3000.
     */
    fun durationUs(): Long = inputs.fold(0L) { acc, input ->
        Math.addExact(acc, input.sourceToUs.toLong() - input.sourceFromUs.toLong())
    }

    // Throws IllegalArgumentException when any field, input or asset is out of range.
    fun validate() {
        require((listOf(key.riderId, key.sessionId, key.runId, key.cameraId)).all { it.isNotBlank() && it.length <= 128 })
        require((listOf(acceptedPlanDigest, executionDigest, originEvidenceDigest, logicalBoundsDigest)).all(RecordingOutputWire::hash))
        require(RecordingOutputWire.positive(executionRevision) != null)
        require(producerVersion == "android-media3-recording-v2")
        require(filterPolicy == "ordinary")
        require(audioPolicy in setOf("include", "withhold"))
        require(inputs.size in 1..32 && inputs.sumOf { it.assets.size } <= RecordingOutputWire.MAX_ASSETS)
        val streams = HashSet<String>()
        val assetKeys = HashSet<String>()
        inputs.forEach { input ->
            require(streams.add(input.streamId) && input.streamId.isNotBlank() && input.bootId.isNotBlank())
            require(RecordingOutputWire.positive(input.executionId) != null && RecordingOutputWire.hash(input.timingDigest))
            val from = RecordingOutputWire.nonnegative(input.sourceFromUs)
            val to = RecordingOutputWire.positive(input.sourceToUs)
            // Each input needs at least two assets and a span where to is strictly greater than
            // from.
            require(from != null && to != null && to > from && input.assets.size in 2..RecordingOutputWire.MAX_ASSETS)
            input.assets.forEach { value ->
                val asset = value
                require(asset["streamId"]?.jsonPrimitive?.content == input.streamId)
                require(asset["executionId"]?.jsonPrimitive?.content == input.executionId)
                require(asset["bootId"]?.jsonPrimitive?.content == input.bootId)
                // The assetKeys set is shared across all inputs, so asset ids must be unique
                // across the whole output.
                require(assetKeys.add(asset.getValue("assetId").jsonPrimitive.content))
                require(RecordingOutputWire.hash(asset.getValue("sha256Hex").jsonPrimitive.content))
            }
        }
        // Runs after every span passed to > from, so each summed term is positive.
        val expected = durationUs()
        require(expected in 1..RecordingOutputWire.MAX_DURATION_US)
        // The limit applies to the UTF-8 byte length of the encoded JSON.
        require(encode().encodeToByteArray().size <= RecordingOutputWire.MAX_METADATA_BYTES)
    }
}
