/*
 * Wraps an ImportInventory with a boot id so that a recording's output can be packed for import,
 * written out as a JSON manifest, and digested. streamDescriptor swaps this bootId into the inner
 * stream descriptor. Both packed and content build on it, so the outer bootId wins over whatever
 * the inner data carries. content writes one JSON object per sealed asset and joins each asset to
 * its track by trackId. digest passes that object to RecordingOutputWire, and of goes back from a
 * packed form to an inventory.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.imports.ImportInventory
import video.pose.app.album.imports.ImportPacked
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.TrackDescriptor

@Serializable
data class RecordingOutputInventory(
    val bootId: String,
    val data: ImportInventory,
) {
    /**
     * copy replaces only bootId; every other stream field comes from data unchanged.
     */
    fun streamDescriptor(): StreamDescriptor = data.streamDescriptor().copy(bootId = bootId)

    fun packed(): ImportPacked = ImportPacked(
        streamDescriptor(),
        data.trackDescriptors(),
        data.sealedAssets(),
        data.durationUs,
        data.sealedElapsedMs,
    )

    fun content(): JsonObject {
        val stream = streamDescriptor()
        // If two track descriptors share a trackId, associateBy keeps the last one.
        val tracksById = data.trackDescriptors().associateBy(TrackDescriptor::trackId)
        return buildJsonObject {
            put("streamId", stream.streamId)
            // Longs are written as decimal strings rather than JSON numbers; for example, a
            // durationUs of 1500000 becomes "1500000".
            put("durationUs", data.durationUs.toString())
            put("audioEnabled", data.audioEnabled)
            put("assets", buildJsonArray {
                // Each asset must name a trackId found in trackDescriptors, because getValue
                // throws NoSuchElementException when the id is missing.
                data.sealedAssets().forEach { asset ->
                    val track = tracksById.getValue(asset.trackId)
                    add(buildJsonObject {
                        put("streamId", asset.streamId)
                        // executionId, bootId, codecMime and audioEnabled are per-stream values,
                        // repeated in every asset entry.
                        put("executionId", stream.executionId.toString())
                        put("bootId", bootId)
                        put("codecMime", stream.codecMime)
                        put("audioEnabled", stream.audioEnabled)
                        put("startedElapsedMs", "0")
                        put("trackId", asset.trackId)
                        put("trackKind", track.kind.name)
                        put("codecs", track.codecs)
                        put("timescale", track.timescale.toString())
                        put("initAssetId", track.initAssetId)
                        put("assetId", asset.assetId)
                        put("kind", asset.kind.name)
                        // Optional longs are written as decimal strings, or null when absent
                        put("segmentSequence", asset.segmentSequence?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("partSequence", asset.partSequence?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("independent", asset.independent)
                        put("dependencyStartPart", asset.dependencyStartPart?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("decodeStartTicks", asset.decodeStartTicks?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("durationTicks", asset.durationTicks?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("firstSampleElapsedUs", asset.firstSampleElapsedUs?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("lastSampleElapsedUs", asset.lastSampleElapsedUs?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
                        put("sizeBytes", asset.sizeBytes.toString())
                        put("sha256Hex", asset.sha256Hex)
                    })
                }
            })
        }
    }

    /**
     * Each call rebuilds content(), so any key added to or renamed there feeds into the digest.
     */
    fun digest(): String = RecordingOutputWire.digest(content())

    companion object {
        // bootId comes from packed.stream, so of(x.packed()) carries the same bootId as x.
        fun of(packed: ImportPacked): RecordingOutputInventory =
            RecordingOutputInventory(packed.stream.bootId, ImportInventory.of(packed))
    }
}
