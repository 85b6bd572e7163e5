package video.pose.app.media.proof

import java.io.File
import java.security.MessageDigest
import video.pose.app.media.OwnedMediaFile
import video.pose.app.media.UnsafeMediaPathException
import video.pose.app.media.proof.ProofJson.long
import video.pose.app.media.proof.ProofJson.str
import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.Fmp4
import video.pose.core.media.MediaTracks
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind

/**
 * Exports one stream as a proof bundle: its asset bytes plus `events.jsonl` and `stream.json`
 * derived from the room index joined with recorder live events.
 *
 * Two rules shape this export:
 * 1. Only bytes of assets the index marks as having bytes are exported; other files in the
 *    media root are never read or copied.
 * 2. [export] writes the complete bundle into a sibling working directory and publishes it with
 *    a rename onto the final name. The previous export is moved to a sibling name before the new
 *    one takes its place, and is put back if publishing the new one fails.
 */
object ProofBundleExport {

    /** Event names this exporter writes itself; recorder lines carrying them are dropped. */
    private val RESERVED = setOf(
        "part_sealed", "audio_part_sealed", "init_sealed", "audio_init_sealed",
    )

    /** An index snapshot taken once; export renders only this. */
    class Snapshot(
        val stream: StreamDescriptor,
        val tracks: List<TrackDescriptor>,
        val assets: List<SealedAsset>,
    ) {
        /** The relative paths of the assets whose bytes may be exported. */
        val readablePaths: Set<String>
            get() = assets.filter { ProofAssetEligibility.hasBytes(it) }
                .mapTo(mutableSetOf()) { it.relativePath }
    }

    fun snapshot(source: ProofIndexSource, streamId: String): Snapshot {
        // An unknown stream fails before any directory is touched.
        val stream = source.stream(streamId) ?: throw IllegalArgumentException("no indexed stream $streamId")
        return Snapshot(stream, source.tracks(streamId), source.assets(streamId))
    }

    data class Summary(
        val streamId: String,
        val directory: File,
        val videoParts: Int,
        val audioParts: Int,
        val videoSamples: Int,
        val audioSamples: Int,
        /** Samples whose pts lies outside the span of the indexed parts. */
        val samplesOutsideParts: Int,
        val warnings: List<String>,
    )

    /**
     * The export was interrupted. Thrown instead of publishing a half-written bundle, so the
     * previous export stays in place.
     */
    class Interrupted(streamId: String) : Exception("export of $streamId interrupted: incomplete, nothing was replaced")

    fun export(
        snapshot: Snapshot,
        mediaRoot: File,
        liveEvents: File?,
        browserStats: File?,
        outRoot: File,
        interrupted: () -> Boolean = { false },
        // Performs every rename of the publish path.
        rename: (File, File) -> Boolean = { from, to -> from.renameTo(to) },
    ): Summary {
        val streamId = snapshot.stream.streamId
        val final = File(outRoot, streamId)
        // The staging and retired names are siblings of final under outRoot, so every rename stays
        // within one directory.
        val stage = File(outRoot, "$streamId.incomplete")
        val previous = File(outRoot, "$streamId.replaced")
        // A directory left behind mid-publish holds the last complete bundle: restore it before
        // anything else.
        if (previous.exists()) {
            if (!final.exists()) {
                // If the crash came between retiring final and publishing the new bundle, nothing
                // is at final. If the restore fails, the export stops so the only complete copy is
                // not overwritten.
                if (!rename(previous, final)) {
                    throw java.io.IOException("the previous export of $streamId is kept at ${previous.name} and cannot be put back")
                }
            } else {
                // Both directories exist only if the crash came after the new bundle was renamed
                // into place. In that case final is the newer complete export, and the retired
                // copy is dropped.
                previous.deleteRecursively()
            }
        }
        // Leftovers of an earlier attempt are discarded.
        if (stage.exists()) stage.deleteRecursively()
        // Created fresh so no file from an earlier attempt can end up in the published bundle.
        stage.mkdirs()
        try {
            val summary = write(snapshot, mediaRoot, liveEvents, browserStats, stage, interrupted)
            // An export interrupted after the last file landed is not published either.
            if (interrupted()) throw Interrupted(streamId)
            // Retire the current export, move the new one into place, and only then delete the
            // old bundle. A failure while publishing puts the old directory back.
            val hadPrevious = final.exists()
            // If this rename fails, nothing has moved yet, so the current export is still at
            // final.
            if (hadPrevious && !rename(final, previous)) {
                throw java.io.IOException("cannot replace the previous export of $streamId; it is unchanged")
            }
            if (!rename(stage, final)) {
                // Put the previous export back.
                val restored = !hadPrevious || rename(previous, final)
                throw java.io.IOException(
                    if (restored) "cannot publish the export of $streamId; the previous export is unchanged"
                    else "cannot publish the export of $streamId; the previous export is kept at ${previous.name}",
                )
            }
            // The old bundle is deleted only once the new one sits at final.
            if (hadPrevious) previous.deleteRecursively()
            // write recorded the staging directory. The caller gets the published location.
            return summary.copy(directory = final)
        } finally {
            // This runs on success, failure and interruption. After a successful publish, stage no
            // longer exists, so nothing is deleted.
            if (stage.exists()) stage.deleteRecursively()
        }
    }

    private fun write(
        snapshot: Snapshot,
        mediaRoot: File,
        liveEvents: File?,
        browserStats: File?,
        out: File,
        interrupted: () -> Boolean,
    ): Summary {
        val stream = snapshot.stream
        val streamId = stream.streamId
        val tracks = snapshot.tracks
        val assets = snapshot.assets

        val warnings = mutableListOf<String>()
        val bytesById = HashMap<String, ByteArray>()
        for (asset in assets) {
            // Checked before each asset, so a long copy can stop between files.
            if (interrupted()) throw Interrupted(streamId)
            // Only assets eligible for bytes are read from the media root.
            if (!ProofAssetEligibility.hasBytes(asset)) {
                warnings += "${asset.state.name} asset ${asset.relativePath}: bytes not exported"
                continue
            }
            // Read through OwnedMediaFile, which rejects unsafe paths.
            val bytes = try {
                // A null result means the file is absent from the media root.
                OwnedMediaFile.readAll(mediaRoot, asset.relativePath)
            } catch (_: UnsafeMediaPathException) {
                warnings += "unsafe path ${asset.relativePath}: bytes not exported"
                continue
            } ?: run {
                warnings += "missing file ${asset.relativePath}"
                continue
            }
            // A size or hash mismatch only warns. The bytes are still exported and counted.
            if (bytes.size.toLong() != asset.sizeBytes || sha256Hex(bytes) != asset.sha256Hex) {
                warnings += "size/hash mismatch ${asset.relativePath}"
            }
            bytesById[asset.assetId] = bytes
            File(out, exportPath(streamId, asset)).apply {
                parentFile?.mkdirs(); writeBytes(bytes)
            }
        }

        // A missing live events file yields no recorder lines rather than an error.
        val live = liveEvents?.takeIf { it.isFile }?.readLines().orEmpty()
        // Staged assets are not yet committed and stay out of the events.
        val exportable = assets.filter { it.state != AssetState.STAGED }
        val built = buildEvents(stream, tracks, exportable, live, { bytesById[it.assetId] }, warnings)
        // Always ends with a newline, so even an empty event list writes one.
        File(out, "events.jsonl").writeText(built.lines.joinToString("\n", postfix = "\n"))

        if (browserStats != null && browserStats.isFile) {
            // Copied as-is, replacing any file of the same name in the staging directory.
            browserStats.copyTo(File(out, "browser-stats.json"), overwrite = true)
        }

        // Built before stream.json so that its export block matches the returned counts.
        val summary = Summary(
            streamId = streamId, directory = out,
            videoParts = built.videoParts, audioParts = built.audioParts,
            videoSamples = built.videoSamples, audioSamples = built.audioSamples,
            samplesOutsideParts = built.samplesOutsideParts, warnings = warnings,
        )
        File(out, "stream.json").writeText(
            ProofJson.line(
                mapOf(
                    "streamId" to stream.streamId,
                    "cameraId" to stream.cameraId,
                    "executionId" to stream.executionId,
                    "status" to stream.status.name,
                    "codecMime" to stream.codecMime,
                    "audioEnabled" to stream.audioEnabled,
                    "bootId" to stream.bootId,
                    "startedElapsedMs" to stream.startedElapsedMs,
                    "endedElapsedMs" to stream.endedElapsedMs,
                    "plan" to (ProofJson.parse(stream.payloadJson) ?: stream.payloadJson),
                    "tracks" to tracks.map { t ->
                        mapOf(
                            "trackId" to t.trackId,
                            "kind" to t.kind.name,
                            "codecs" to t.codecs,
                            "timescale" to t.timescale,
                            "initAssetId" to t.initAssetId,
                            "payload" to (ProofJson.parse(t.payloadJson) ?: t.payloadJson),
                        )
                    },
                    // The assets the bundle does not contain, so an incomplete proof says what
                    // is missing.
                    "unpublishedAssets" to assets
                        .filter { !ProofAssetEligibility.hasBytes(it) }
                        .map { a ->
                            mapOf(
                                "assetId" to a.assetId, "state" to a.state.name, "kind" to a.kind.name,
                                "trackId" to a.trackId, "partSequence" to a.partSequence,
                                "bytes" to a.sizeBytes, "captureOrdinal" to a.captureOrdinal,
                            )
                        },
                    "export" to mapOf(
                        "videoParts" to summary.videoParts,
                        "audioParts" to summary.audioParts,
                        "videoSamples" to summary.videoSamples,
                        "audioSamples" to summary.audioSamples,
                        "samplesOutsideParts" to summary.samplesOutsideParts,
                        "warnings" to warnings,
                    ),
                ),
            ) + "\n",
        )
        return summary
    }

    /** The bundle-relative path: the asset's relative path without the stream directory prefix. */
    fun exportPath(streamId: String, asset: SealedAsset): String = asset.relativePath.removePrefix("$streamId/")

    /** events.jsonl lines and the counts gathered while building them. */
    class Built(
        val lines: List<String>,
        val videoParts: Int,
        val audioParts: Int,
        val videoSamples: Int,
        val audioSamples: Int,
        val samplesOutsideParts: Int,
    )

    fun buildEvents(
        stream: StreamDescriptor,
        tracks: List<TrackDescriptor>,
        assets: List<SealedAsset>,
        liveLines: List<String>,
        readAsset: (SealedAsset) -> ByteArray?,
        warnings: MutableList<String>,
    ): Built {
        val sid = stream.streamId
        // Lines that do not parse are dropped without a warning.
        val live = liveLines.filter { it.isNotBlank() }.mapNotNull { ProofJson.parse(it) }
        // Sealed timestamps from the recorder's recorder_part_sealed facts, keyed by kind and
        // sequence; the room row's millisecond time is the fallback.
        val factSealedNs = HashMap<Pair<String, Long>, Long>()
        for (e in live) {
            if (e.str("event") != "recorder_part_sealed") continue
            val kind = e.str("kind") ?: continue
            val seq = e.long("sequence") ?: continue
            // sealedElapsedNs is preferred. elapsedNs is used only when it is absent.
            val ns = e.long("sealedElapsedNs") ?: e.long("elapsedNs") ?: continue
            // A later fact for the same kind and sequence replaces an earlier one. The kind must
            // equal the TrackKind name, because that is the key partEvent looks up.
            factSealedNs[kind to seq] = ns
        }
        // Samples outside the span of the indexed parts are counted, not exported.
        val videoParts = partsOf(assets, TrackKind.VIDEO)
        val audioParts = partsOf(assets, TrackKind.AUDIO)
        // Parts are sorted by sequence, so the window runs from the lowest part's first sample to
        // the highest part's last sample. A part with null sample times throws here.
        val videoWindow = videoParts.takeIf { it.isNotEmpty() }?.let { it.first().firstSampleElapsedUs!!..it.last().lastSampleElapsedUs!! }
        val audioWindow = audioParts.takeIf { it.isNotEmpty() }?.let { it.first().firstSampleElapsedUs!!..it.last().lastSampleElapsedUs!! }

        val lines = mutableListOf<String>()
        var videoSamples = 0
        var audioSamples = 0
        var outside = 0
        // Every recorder line except the reserved names is copied verbatim.
        for (e in live) {
            val name = e.str("event") ?: continue
            if (name in RESERVED) continue
            if (name == "sample" || name == "audio_sample") {
                // A sample without ptsUs is dropped and not counted anywhere.
                val ts = e.long("ptsUs") ?: continue
                val window = if (name == "sample") videoWindow else audioWindow
                // With no parts of this kind, the window is null and every sample of that kind is
                // kept and counted.
                if (window != null && ts !in window) { outside++; continue }
                if (name == "sample") videoSamples++ else audioSamples++
            }
            lines += e.toString()
        }

        // The first video part's first sample time is the base every decodeStartUs is measured from.
        val videoBase = videoParts.firstOrNull()?.firstSampleElapsedUs

        // Init lines from the index; rotation parsed from the init bytes.
        for (kind in listOf(TrackKind.VIDEO, TrackKind.AUDIO)) {
            // Without a track row, this kind gets neither an init line nor part lines.
            val track = tracks.firstOrNull { it.trackId == MediaTracks.idFor(kind) } ?: continue
            val init = assets.firstOrNull { it.kind == AssetKind.INIT && it.trackId == track.trackId }
            if (init != null) {
                // Rotation is null when the bytes were not read or parsing throws.
                val rotation = readAsset(init)?.let { kotlin.runCatching { Fmp4.parseRotation(it) }.getOrNull() }
                lines += ProofJson.line(
                    mapOf(
                        "event" to if (kind == TrackKind.VIDEO) "init_sealed" else "audio_init_sealed",
                        "elapsedNs" to init.sealedElapsedMs * 1_000_000,
                        "bytes" to init.sizeBytes, "codec" to track.codecs,
                        "timescale" to track.timescale, "rotation" to rotation,
                        "path" to exportPath(sid, init), "source" to "room_index",
                    ),
                )
            } else {
                warnings += "no ${kind.name} init row"
            }

            val parts = if (kind == TrackKind.VIDEO) videoParts else audioParts
            // Without a video part, the base is inferred from this track's first part's decode
            // start; a track with no parts at all is skipped.
            val base = videoBase ?: parts.firstOrNull()?.let { first ->
                warnings += "no video part: ${kind.name} base inferred from decodeStartTicks"
                // Base is the first sample time minus the decode start converted to microseconds,
                // truncated. For example, 5,000,000 - 180000 * 1,000,000 / 90000 gives 3,000,000.
                first.firstSampleElapsedUs!! - first.decodeStartTicks!! * 1_000_000 / track.timescale
            } ?: continue
            for (index in parts.indices) {
                val part = parts[index]
                // The following part only bounds this one when the sequences are contiguous.
                val next = parts.getOrNull(index + 1)?.takeIf { it.partSequence == part.partSequence!! + 1 }
                lines += ProofJson.line(
                    partEvent(
                        sid, kind, part, next, base, track.timescale,
                        readAsset(part), factSealedNs, warnings,
                    ),
                )
            }
        }

        return Built(
            lines, videoParts.size, audioParts.size, videoSamples, audioSamples, outside,
        )
    }

    private fun partsOf(assets: List<SealedAsset>, kind: TrackKind): List<SealedAsset> =
        assets.filter { it.kind == AssetKind.PART && it.trackId == MediaTracks.idFor(kind) && it.partSequence != null }
            .sortedBy { it.partSequence }

    private fun partEvent(
        sid: String,
        kind: TrackKind,
        part: SealedAsset,
        next: SealedAsset?,
        base: Long,
        timescale: Long,
        bytes: ByteArray?,
        factSealedNs: Map<Pair<String, Long>, Long>,
        warnings: MutableList<String>,
    ): Map<String, Any?> {
        val seq = part.partSequence!!
        val startUs = part.firstSampleElapsedUs!!
        val decodeStartTicks = part.decodeStartTicks!!
        val durationTicks = part.durationTicks!!
        val decodeStartUs = startUs - base
        // The tick arithmetic is shared (Fmp4); violations become warnings rather than crashes.
        if (decodeStartUs < 0 || Fmp4.ticks(decodeStartUs, timescale) != decodeStartTicks) {
            warnings += "${kind.name} part $seq: decodeStartUs does not reproduce decodeStartTicks"
        }
        // The end is the next part's start when it lies after this start and its ticks match this
        // part's decode end; otherwise it is inverted from the decode end ticks.
        val endUs = next?.firstSampleElapsedUs
            ?.takeIf { it > startUs && Fmp4.ticks(it - base, timescale) - decodeStartTicks == durationTicks }
            ?: invertEndUs(base, decodeStartTicks + durationTicks, timescale, startUs)
        // Null when the part's bytes were not exported, which also leaves sampleCount null.
        val cmaf = bytes?.let { Fmp4.checkPart(it) }
        if (cmaf != null && !cmaf.valid) {
            warnings += "${kind.name} part $seq: ${cmaf.reason}"
        }
        val fact = factSealedNs[kind.name to seq]
        return linkedMapOf(
            "event" to if (kind == TrackKind.VIDEO) "part_sealed" else "audio_part_sealed",
            "elapsedNs" to (fact ?: part.sealedElapsedMs * 1_000_000),
            "sequence" to seq,
            "path" to exportPath(sid, part),
            "startPtsUs" to startUs,
            "decodeStartUs" to decodeStartUs,
            "decodeStartTicks" to decodeStartTicks,
            "durationTicks" to durationTicks,
            "lastPtsUs" to part.lastSampleElapsedUs,
            "endPtsUs" to endUs,
            "durationUs" to (endUs - startUs),
            "sampleCount" to cmaf?.sampleCount,
            "independent" to part.independent, "dependencyStartPart" to part.dependencyStartPart,
            "segmentSequence" to part.segmentSequence,
            "bytes" to part.sizeBytes, "sha256" to part.sha256Hex,
            "sealedElapsedNs" to (fact ?: part.sealedElapsedMs * 1_000_000),
            "sealedElapsedSource" to if (fact != null) "recorder_part_sealed" else "room_sealedElapsedMs",
            "captureOrdinal" to part.captureOrdinal,
            "assetId" to part.assetId,
        )
    }

    /**
     * A microsecond after [startUs] that maps exactly to [targetTicks] under [Fmp4.ticks],
     * searched outward from the rounded estimate. Falls back to the estimate, but no earlier
     * than `startUs + 1`.
     */
    fun invertEndUs(base: Long, targetTicks: Long, timescale: Long, startUs: Long): Long {
        // Rounds half up to the nearest microsecond. For example, with base 0, targetTicks 90 and
        // timescale 90000, (90,000,000 + 45,000) / 90000 gives 1000.
        val estimate = base + (targetTicks * 1_000_000L + timescale / 2) / timescale
        // Search radius: microseconds per tick plus two.
        val two = 2L
        // Integer division truncates, so timescale 90000 gives 11 + 2 = 13 and timescale 48000
        // gives 20 + 2 = 22.
        val window = (1_000_000L / timescale) + two
        // Checks estimate - d before estimate + d for each d, so the nearest matching microsecond
        // wins and the earlier one wins a tie. At d = 0 the estimate is tested twice.
        for (d in 0..window) for (c in longArrayOf(estimate - d, estimate + d)) {
            if (c > startUs && c - base >= 0 && Fmp4.ticks(c - base, timescale) == targetTicks) return c
        }
        // No exact match was found. Clamping to startUs + 1 keeps durationUs at 1 or more.
        return maxOf(estimate, startUs + 1)
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
