/*
 * Writes track 1 of each snapshot input as its own MP4 file in the scratch directory, then hands
 * the resulting trim cuts to consume. Each source asset is checked against its recorded size, hash
 * and sample timing before use. The init segment and PART fragments are streamed through
 * Mp4Defragmenter into a new file. On every write, guard checks cancellation, capture blocking and
 * lease revocation, and a byte budget shared by all inputs is enforced. consume runs only after a
 * final guard and a check that the source is still current.
 */
package video.pose.app.album.recording

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import video.pose.app.album.SafeTrimCut
import video.pose.app.album.TrimCut
import video.pose.app.album.imports.ImportProbe
import video.pose.app.media.ManagedMediaLeases
import video.pose.app.media.MediaAssetRow
import video.pose.app.media.OwnedMediaFile
import video.pose.app.media.OwnedMediaPath
import video.pose.core.media.Fmp4
import video.pose.core.media.Mp4Defragmenter

internal suspend fun <T> RoomRecordingSafeOutputSource.withCuts(
    snapshot: RoomRecordingSafeOutputSource.Snapshot,
    expected: RecordingOutputSource,
    directory: File,
    lease: ManagedMediaLeases.Lease,
    consume: suspend (List<SafeTrimCut>) -> T,
): T {
    // Captured here because guard is a non-suspend local function, called from the write callback,
    // and cannot read coroutineContext itself.
    val coroutine = coroutineContext

    // Stops the work once cancelled, blocked by capture or when the lease is revoked.
    fun guard() {
        coroutine.ensureActive()
        if (blocked()) error("capture_busy")
        if (lease.revoked) throw RecordingSourceLeaseUnavailable("source_lease_revoked")
    }

    fun readAsset(asset: MediaAssetRow): ByteArray {
        guard()
        // A null read means the file is gone, and any change in size or hash since it was recorded
        // rejects the asset.
        val bytes = OwnedMediaFile.readAll(mediaRoot, asset.relativePath) ?: error("source_missing")
        require(
            bytes.size.toLong() == asset.sizeBytes &&
                RecordingOutputWire.sha256(bytes) == asset.sha256Hex,
        ) { "source_bytes_changed" }
        return bytes
    }

    fun validatePart(asset: MediaAssetRow, mp4Id: Int): ByteArray {
        val bytes = readAsset(asset)
        val part = Fmp4.checkPart(bytes)
        require(
            part.valid && part.trackId == mp4Id &&
                part.baseDecodeTicks == asset.decodeStartTicks &&
                part.durationTicks == asset.durationTicks,
        ) { "source_sample_table" }
        // 0x2000000: the first sample depends on no other sample.
        require((part.sampleFlags.first() == 0x2000000) == asset.independent)
        return bytes
    }

    val direct = ArrayList<SafeTrimCut>()
    var totalBytes = 0L
    for ((index, input) in snapshot.inputs.withIndex()) {
        // single throws unless exactly one track has id 1.
        val track = input.tracks.single { it.trackId == 1 }
        val initBytes = readAsset(input.assets.single { it.assetId == track.initAssetId })
        require(Fmp4.parseTimescale(initBytes) == track.timescale)
        val mp4Id = Fmp4.parseTrackId(initBytes)
        val parts = input.assets.filter { it.trackId == 1 && it.kind == "PART" }
        // Each part is read and validated only when its lambda is invoked, not up front.
        val partBytes = parts.map { part -> { validatePart(part, mp4Id) } }
        // first() throws on an input with no PART assets.
        require(parts.first().decodeStartTicks == 0L)
        val endTicks =
            Math.addExact(
                parts.last().decodeStartTicks!!,
                parts.last().durationTicks!!,
            )
        // Rescales ticks by MILLION over the timescale; for example, 180000 ticks at timescale
        // 90000 give 2 × MILLION.
        val end =
            BigInteger.valueOf(endTicks)
                .multiply(RoomRecordingSafeOutputSource.MILLION).divide(BigInteger.valueOf(track.timescale))
                .let(RecordingSourceMath::int64)
        val edit =
            Mp4Defragmenter.editStartTicks(
                0L,
                0L,
                track.timescale,
            )
        require(edit == 0L)
        // CREATE_NEW makes a leftover file of the same name abort the write instead of being
        // overwritten.
        val output = OwnedMediaPath.resolve(directory, "input-$index.mp4")
        FileChannel.open(
            output.toPath(),
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            Mp4Defragmenter.write(
                Mp4Defragmenter.Input(initBytes, partBytes, null, emptyList(), 0L, end),
            ) { bytes, offset, length ->
                guard()
                // addExact throws ArithmeticException rather than wrapping on overflow.
                totalBytes = Math.addExact(totalBytes, length.toLong())
                // All inputs together stay within 900 MiB and above the free space floor.
                require(
                    totalBytes <= 943_718_400L &&
                        freeBytes() >= Math.addExact(floorBytes(), length.toLong()),
                ) { "safe_scratch_budget" }
                val buffer = ByteBuffer.wrap(bytes, offset, length)
                // FileChannel.write may write fewer bytes than remain, so it loops until the
                // buffer is drained.
                while (buffer.hasRemaining()) channel.write(buffer)
            }
            // Contents and metadata reach the disk before the directory entry is synced.
            channel.force(true)
        }
        directorySync.sync(directory)
        // Rebases source times to the input's origin; with sourceFromUs 5000000 and minimum
        // 1000000, from is 4000000.
        val from = Math.subtractExact(input.wire.sourceFromUs.toLong(), input.origin.minimum)
        val to = Math.subtractExact(input.wire.sourceToUs.toLong(), input.origin.minimum)
        require(from >= 0 && to > from && to <= end)
        val consumed = ImportProbe.read(output)
        // The probed file must have no audio tracks and must last at least up to the cut end.
        require(consumed.audioTrackCount == 0 && consumed.durationUs >= to)
        direct += SafeTrimCut(TrimCut(output.path, from, to), consumed)
    }
    guard()
    if (!isCurrent(expected)) error("source_changed")
    return consume(direct)
}
