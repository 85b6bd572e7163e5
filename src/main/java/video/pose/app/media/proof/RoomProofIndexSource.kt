/*
 * Reads stream, track and asset rows of the media index and maps them to the core descriptor
 * types. The stream listing takes its ids from a raw SQL query and then loads each row through the
 * DAO, while the other lookups use the DAO alone. Each DAO call runs inside runBlocking, so every
 * method blocks its calling thread until the lookups finish.
 */
package video.pose.app.media.proof

import java.io.File
import kotlinx.coroutines.runBlocking
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.MediaIndexDao
import video.pose.app.media.MediaStreamRow
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind

/** [ProofIndexSource] that reads the v2 media index through [MediaIndexDao] and a raw query on the database. */
class RoomProofIndexSource internal constructor(
    private val db: PoseV2Database,
    override val mediaRoot: File,
) : ProofIndexSource {

    /**
     * The getter asks the database for its DAO on every access rather than holding one.
     */
    private val dao: MediaIndexDao get() = db.mediaIndexDao()

    override fun streams(limit: Int): List<StreamDescriptor> {
        // Newest rows come first by rowid, capped at limit, so limit 2 over rows 1 to 5 yields the
        // ids of rows 5 and 4.
        val ids = db.query(
            "SELECT streamId FROM media_streams_v2 ORDER BY rowid DESC LIMIT ?",
            arrayOf(limit),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        // Any id for which the DAO returns null is dropped, so the list can be shorter than the
        // ids read.
        return runBlocking { ids.mapNotNull { dao.stream(it)?.toDescriptor() } }
    }

    override fun stream(streamId: String): StreamDescriptor? =
        runBlocking { dao.stream(streamId)?.toDescriptor() }

    /**
     * Only track ids 1 and 2 are probed, giving zero to two descriptors in id order.
     */
    override fun tracks(streamId: String): List<TrackDescriptor> = runBlocking {
        (1..2).mapNotNull { id ->
            dao.track(streamId, id)?.let { row ->
                TrackDescriptor(
                    row.streamId, row.trackId, TrackKind.valueOf(row.kind), row.codecs,
                    row.timescale, row.initAssetId, row.payloadJson,
                )
            }
        }
    }

    override fun assets(streamId: String): List<SealedAsset> =
        runBlocking { dao.allAssetsForStream(streamId).map { it.toSealedAsset() } }

    /**
     * StreamStatus.valueOf throws IllegalArgumentException if the stored status string matches no
     * constant.
     */
    private fun MediaStreamRow.toDescriptor() = StreamDescriptor(
        streamId, cameraId, executionId, StreamStatus.valueOf(status), codecMime, audioEnabled,
        bootId, startedElapsedMs, endedElapsedMs, payloadJson,
    )

    /**
     * Kind and state strings go through valueOf and throw the same way on an unknown name.
     */
    private fun MediaAssetRow.toSealedAsset() = SealedAsset(
        assetId, streamId, trackId, AssetKind.valueOf(kind), segmentSequence, partSequence,
        independent, dependencyStartPart, decodeStartTicks, durationTicks, firstSampleElapsedUs,
        lastSampleElapsedUs, relativePath, sizeBytes, sha256Hex,
        AssetState.valueOf(state), sealedElapsedMs, captureOrdinal,
    )
}
