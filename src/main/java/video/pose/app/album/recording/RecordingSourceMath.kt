package video.pose.app.album.recording

import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.MediaStreamRow
import video.pose.app.media.MediaTrackRow
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.StreamSegment
import video.pose.core.media.PartTiming

/** The arithmetic and wire pieces a recording output source is built from; numbers on the wire are decimal strings. */
internal object RecordingSourceMath {
    private const val SAFE_INTEGER = 9_007_199_254_740_991L

    /** The elapsed time (µs) at which a stream's decode tick 0 lies. */
    data class Origin(val minimum: Long)

    data class Anchor(val firstSampleElapsedUs: Long, val decodeStartTicks: Long, val timescale: Long)

    fun int64(value: BigInteger): Long = value.longValueExact()

    fun executionDigest(payloadJson: String): String =
        RecordingOutputWire.digest(RecordingOutputWire.json.parseToJsonElement(payloadJson))

    /** Every number in the journal payload is an integer a JSON reader keeps exactly. */
    fun requireSafeNumbers(element: JsonElement) {
        when (element) {
            is JsonObject -> element.values.forEach(::requireSafeNumbers)
            is JsonArray -> element.forEach(::requireSafeNumbers)
            is JsonPrimitive -> if (!element.isString && element !is JsonNull && element.content !in setOf("true", "false")) {
                require(element.longOrNull?.let { it in -SAFE_INTEGER..SAFE_INTEGER } == true) { "unsafe_number" }
            }
        }
    }

    /** The run ended and nothing about its streams or clock is still open. */
    fun requireSettled(execution: IntervalExecution) {
        require(
            execution.status == IntervalStatus.ENDED && !execution.boundaryPending && !execution.timeMappingPending &&
                execution.segments.isNotEmpty() && execution.segments.all { it.streamEnd != null } &&
                execution.unreconciledExecutions.isEmpty(),
        ) { "source_not_settled" }
    }

    fun timing(timing: PartTiming): JsonObject = buildJsonObject {
        put("provenance", timing.provenance.name)
        put("policyVersion", timing.policyVersion.toString())
        put("errorBoundUs", timing.errorBoundUs?.toString())
        put("reason", timing.reason?.name)
    }

    /** The earliest elapsed time any video part puts at its decode tick 0. */
    fun origin(anchors: List<Anchor>): Origin = Origin(anchors.minOf { anchor ->
        Math.subtractExact(
            anchor.firstSampleElapsedUs,
            int64(BigInteger.valueOf(anchor.decodeStartTicks).multiply(RoomRecordingSafeOutputSource.MILLION).divide(BigInteger.valueOf(anchor.timescale))),
        )
    })

    /** The segment's span in elapsed µs, from the media's start on, narrowed at both ends by the timing bound. */
    fun cut(execution: IntervalExecution, segment: StreamSegment, boundUs: Long, origin: Origin): Pair<Long, Long> {
        require(execution.segments.contains(segment))
        val from = Math.addExact(maxOf(Math.multiplyExact(segment.fromElapsedMs, 1_000L), origin.minimum), boundUs)
        val to = Math.subtractExact(Math.multiplyExact(checkNotNull(segment.toElapsedMs), 1_000L), boundUs)
        require(from >= 0 && to > from) { "source_cut_empty" }
        return from to to
    }

    fun descriptor(stream: MediaStreamRow, track: MediaTrackRow, asset: MediaAssetRow): JsonObject = buildJsonObject {
        put("streamId", stream.streamId)
        put("executionId", stream.executionId.toString())
        put("bootId", stream.bootId)
        put("assetId", asset.assetId)
        put("trackId", asset.trackId)
        put("kind", asset.kind)
        put("timescale", track.timescale.toString())
        put("partSequence", asset.partSequence?.toString())
        put("decodeStartTicks", asset.decodeStartTicks?.toString())
        put("durationTicks", asset.durationTicks?.toString())
        put("sizeBytes", asset.sizeBytes.toString())
        put("sha256Hex", asset.sha256Hex)
    }

    fun bounds(input: RecordingOutputInput): JsonObject = buildJsonObject {
        put("streamId", input.streamId)
        put("sourceFromUs", input.sourceFromUs)
        put("sourceToUs", input.sourceToUs)
        put("timingDigest", input.timingDigest)
    }
}
