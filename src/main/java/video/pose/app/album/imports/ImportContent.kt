/*
 * Turns a finished import job into a versioned JSON content document. `of` decodes the plan stored
 * on the job row and combines job metadata, the plan's frame size, rate and media with the
 * inventory's timing. It then appends one descriptor per asset, built by `descriptor`, walking the
 * tracks in inventory order. It throws when the stored plan decodes to null.
 */
package video.pose.app.album.imports

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.core.cloud.OriginalDescriptor
import video.pose.core.cloud.OriginalWire
import video.pose.core.media.AssetKind
import video.pose.core.media.TrackKind

object ImportContent {

    /** Builds the content JSON for a finished import job from its stored plan and inventory. */
    fun of(job: ImportJobRow, inventory: ImportInventory): String {
        // A job row whose plan decodes to null cannot be registered, so this throws an
        // IllegalStateException rather than emitting partial content.
        val plan = ImportStored.plan(job.planJson)
            ?: error("registration without its plan")
        return buildJsonObject {
            put("version", 1)
            // Both "id" and "streamId" carry the job id, and "cameraId" carries the job owner.
            put("id", job.id)
            put("cameraId", job.owner)
            put("sessionId", job.sessionId)
            put("runId", job.runId)
            put("streamId", job.id)
            put("takenAtMs", job.takenAtMs)
            put("dateSource", job.dateSource)
            put("defaultTitle", job.defaultTitle)
            put("quality", job.quality)
            put("sourceName", job.sourceName)
            // The byte count is written as decimal text rather than a JSON number, as "durationUs"
            // is below.
            put("sourceSizeBytes", job.sourceSizeBytes.toString())
            put("sourceSha256Hex", job.sourceSha256)
            put("width", plan.width)
            put("height", plan.height)
            // The rate is rounded and floored at 1, so 29.97 becomes 30 and 0.4 rounds to 0 and is
            // then raised to 1.
            put("fps", plan.fps.roundToInt().coerceAtLeast(1))
            put("durationUs", inventory.durationUs.toString())
            put("audioEnabled", inventory.audioEnabled)
            put("media", plan.media.wire)
            // Each track contributes its init asset first, then its parts.
            putJsonArray("assets") {
                for (track in inventory.tracks) {
                    for (asset in listOf(track.init) + track.parts) {
                        add(descriptor(job.owner, inventory, track, asset))
                    }
                }
            }
        }.toString()
    }

    /**
     * The stream, codec and audio fields come from the inventory and the track fields from the
     * track. Every asset also carries its track's init asset id. An asset with no part sequence is
     * tagged INIT and any other is tagged PART.
     */
    private fun descriptor(
        owner: String,
        inventory: ImportInventory,
        track: ImportInventory.Track,
        asset: ImportInventory.Asset,
    ): JsonObject =
        OriginalWire.descriptor(
            OriginalDescriptor(
                inventory.streamId,
                1L,
                "import",
                inventory.codecMime,
                inventory.audioEnabled,
                0L,
                track.trackId,
                TrackKind.valueOf(track.kind),
                track.codecs,
                track.timescale,
                track.init.assetId,
                asset.assetId,
                if (asset.partSequence == null) AssetKind.INIT else AssetKind.PART,
                asset.segmentSequence,
                asset.partSequence,
                asset.independent,
                asset.dependencyStartPart,
                asset.decodeStartTicks,
                asset.durationTicks,
                asset.firstSampleElapsedUs,
                asset.lastSampleElapsedUs,
                asset.relativePath,
                asset.sizeBytes,
                asset.sha256Hex,
            ),
        )

}
