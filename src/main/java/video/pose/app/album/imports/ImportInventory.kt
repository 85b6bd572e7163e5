/*
 * Holds a JSON-serializable snapshot of an imported stream, its tracks and each track's init and
 * part assets, and turns it back into stream, track and sealed-asset rows. of() builds the
 * snapshot from an ImportPacked, encode() and decode() move it to and from text, and the three row
 * builders expand it again. Values the snapshot does not store are filled back in on expansion:
 * status WRITING, state STAGED, the boot id and start time from ImportPackager, and a timing
 * chosen by track kind.
 */
package video.pose.app.album.imports

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.PartTiming
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TimingUntrustedReason
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind

@Serializable
data class ImportInventory(
    val streamId: String,
    val cameraId: String,
    val executionId: Long,
    val codecMime: String,
    val audioEnabled: Boolean,
    val durationUs: Long,
    val sealedElapsedMs: Long,
    val tracks: List<Track>,
) {
    /**
     * kind holds the TrackKind name as a plain string, so trackDescriptors() can rebuild it with
     * valueOf.
     */
    @Serializable
    data class Track(
        val trackId: Int,
        val kind: String,
        val codecs: String,
        val timescale: Long,
        val init: Asset,
        val parts: List<Asset>,
    )

    /**
     * Carries only the per-asset fields of a SealedAsset; stream, track, kind, state and timing
     * are supplied again by sealedAssets().
     */
    @Serializable
    data class Asset(
        val assetId: String,
        val relativePath: String,
        val sizeBytes: Long,
        val sha256Hex: String,
        val segmentSequence: Long?,
        val partSequence: Long?,
        val independent: Boolean,
        val dependencyStartPart: Long?,
        val decodeStartTicks: Long?,
        val durationTicks: Long?,
        val firstSampleElapsedUs: Long?,
        val lastSampleElapsedUs: Long?,
    )

    /** The stream row. */
    fun streamDescriptor(): StreamDescriptor = StreamDescriptor(
        streamId = streamId,
        cameraId = cameraId,
        executionId = executionId,
        status = StreamStatus.WRITING,
        codecMime = codecMime,
        audioEnabled = audioEnabled,
        bootId = ImportPackager.BOOT_ID,
        startedElapsedMs = ImportPackager.STARTED_ELAPSED_MS,
        endedElapsedMs = null,
    )

    /** Track rows. */
    fun trackDescriptors(): List<TrackDescriptor> = tracks.map {
        /**
         * valueOf throws IllegalArgumentException if the stored kind string matches no TrackKind
         * name, for example after the JSON was edited by hand.
         */
        TrackDescriptor(
            streamId = streamId,
            trackId = it.trackId,
            kind = TrackKind.valueOf(it.kind),
            codecs = it.codecs,
            timescale = it.timescale,
            initAssetId = it.init.assetId,
        )
    }

    /** Sealed assets, the init asset of each track followed by its parts. */
    fun sealedAssets(): List<SealedAsset> = buildList {
        // Every asset gets state STAGED and the inventory-wide sealedElapsedMs, not a time of its
        // own.
        fun asset(track: Track, a: Asset, kind: AssetKind, timing: PartTiming): SealedAsset =
            SealedAsset(
                assetId = a.assetId,
                streamId = streamId,
                trackId = track.trackId,
                kind = kind,
                segmentSequence = a.segmentSequence,
                partSequence = a.partSequence,
                independent = a.independent,
                dependencyStartPart = a.dependencyStartPart,
                decodeStartTicks = a.decodeStartTicks,
                durationTicks = a.durationTicks,
                firstSampleElapsedUs = a.firstSampleElapsedUs,
                lastSampleElapsedUs = a.lastSampleElapsedUs,
                relativePath = a.relativePath,
                sizeBytes = a.sizeBytes,
                sha256Hex = a.sha256Hex,
                state = AssetState.STAGED,
                sealedElapsedMs = sealedElapsedMs,
                timing = timing,
            )
        // The output order is each track's init, then its parts in stored order; two tracks with
        // three parts each give eight entries.
        for (track in tracks) {
            add(asset(track, track.init, AssetKind.INIT, PartTiming.notApplicable(ImportPackager.TIMING_POLICY)))
            for (part in track.parts) {
                // This compares the raw kind string, so any track whose kind is not exactly
                // "VIDEO" falls through to trackNotAssured.
                val timing = if (track.kind == "VIDEO") {
                    // Imported video is not a realtime source, so its part timing stays untrusted.
                    PartTiming.untrusted(TimingUntrustedReason.SOURCE_NOT_REALTIME, ImportPackager.TIMING_POLICY)
                } else {
                    PartTiming.trackNotAssured(ImportPackager.TIMING_POLICY)
                }
                add(asset(track, part, AssetKind.PART, timing))
            }
        }
    }

    /**
     * Because explicitNulls is set, absent sequence or timing values are written as explicit JSON
     * nulls rather than left out.
     */
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json {
            explicitNulls = true
            encodeDefaults = true
        }

        // Any exception, such as malformed JSON or a missing field, gives null, so a caller cannot
        // tell which failure happened.
        fun decode(text: String): ImportInventory? =
            runCatching { json.decodeFromString(serializer(), text) }.getOrNull()

        fun of(packed: ImportPacked): ImportInventory {
            // Assets whose trackId matches no packed track are silently left out.
            val tracks = packed.tracks.map { track ->
                val own = packed.assets.filter { it.trackId == track.trackId }
                // single throws unless the track has exactly one INIT asset; zero or two INIT
                // assets both fail the import.
                val init = own.single { it.kind == AssetKind.INIT }
                // Parts are sorted by partSequence, which puts any part with a null sequence
                // first; assets of kinds other than INIT and PART are dropped.
                Track(
                    trackId = track.trackId,
                    kind = track.kind.name,
                    codecs = track.codecs,
                    timescale = track.timescale,
                    init = asset(init),
                    parts = own.filter { it.kind == AssetKind.PART }
                        .sortedBy { it.partSequence }
                        .map(::asset),
                )
            }
            // Only these stream fields are kept; status, boot id and start and end times are
            // restored as constants by streamDescriptor().
            return ImportInventory(
                streamId = packed.stream.streamId,
                cameraId = packed.stream.cameraId,
                executionId = packed.stream.executionId,
                codecMime = packed.stream.codecMime,
                audioEnabled = packed.stream.audioEnabled,
                durationUs = packed.durationUs,
                sealedElapsedMs = packed.sealedElapsedMs,
                tracks = tracks,
            )
        }

        // Copies the per-asset fields one to one, leaving out streamId, trackId, kind, state,
        // sealedElapsedMs and timing.
        private fun asset(a: SealedAsset): Asset = Asset(
            assetId = a.assetId,
            relativePath = a.relativePath,
            sizeBytes = a.sizeBytes,
            sha256Hex = a.sha256Hex,
            segmentSequence = a.segmentSequence,
            partSequence = a.partSequence,
            independent = a.independent,
            dependencyStartPart = a.dependencyStartPart,
            decodeStartTicks = a.decodeStartTicks,
            durationTicks = a.durationTicks,
            firstSampleElapsedUs = a.firstSampleElapsedUs,
            lastSampleElapsedUs = a.lastSampleElapsedUs,
        )
    }
}
