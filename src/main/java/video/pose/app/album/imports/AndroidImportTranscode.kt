package video.pose.app.album.imports

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri
import android.util.Log
import androidx.media3.transformer.ExportException
import video.pose.app.control.ImportEncoderLease
import video.pose.app.ui.t
import video.pose.core.util.toHex
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Stages the source of an import job into scratch storage, measures it, and
 *  turns it into a validated output file: by a stream copy where the source
 *  allows it, by an encode otherwise, with a compatible encode as fallback. */
class AndroidImportTranscode(
    private val context: Context,
    /** Free space available for scratch files, in bytes. */
    private val freeBytes: () -> Long,
    /** The headroom that staging and conversion must leave free. */
    private val floorBytes: () -> Long,
    /** Wall clock, injectable for tests. */
    private val wallMs: () -> Long = System::currentTimeMillis,
    /** Encoder lease handed to the default encoders. */
    private val lease: ImportEncoderLease? = null,
    /** Opens the chosen source; defaults to the content resolver. */
    private val openSource: (String) -> InputStream? = { uri ->
        context.contentResolver.openInputStream(Uri.parse(uri))
    },
    private val probeOf: (File) -> ImportProbe = ImportProbe::read,
    private val encode: suspend (ImportProbe, ImportPlan, File, File, (Int) -> Unit, (File) -> Boolean) -> Unit =
        { probe, plan, source, target, onProgress, tick ->
            if (plan.media == ImportMedia.AUDIO) {
                // Audio plans go to the audio transcoder, and every other plan goes to the video
                // transcoder.
                AudioImportTranscoder(lease).transcode(probe, plan, source, target, onProgress, tick)
            } else {
                ImportTranscoder(context, lease)
                    .transcode(probe, plan, source, target, onProgress, tick)
            }
        },
    private val validate: (File, ImportPlan, Long, () -> Boolean) -> Long =
        { file, plan, expected, busy ->
            ImportValidator.validate(
                ImportValidator.read(file, busy),
                plan, expected,
                ImportValidator.sourceSpan(File(file.parentFile, "source")),
            )
        },
    /** Whether the staged source carries several tracks that need a remux first. */
    private val severalTracks: (File) -> Boolean = ImportTrackSelect::hasSeveral,
    private val remux: (File, File, () -> Boolean, () -> Boolean) -> Unit = { source, target, stop, low ->
        ImportTrackSelect.remux(source, target, stop, low)
    },
    private val soundOf: (File) -> ImportRemux.Sound? = ImportRemux::soundOf,
    private val streamCopy: (File, File, () -> Boolean, () -> Boolean) -> Unit = { source, target, stop, low ->
        ImportTrackSelect.remux(source, target, stop, low, ImportRemux.Guard(), true)
    },
    /** The second recipe, used when a default video conversion fails. */
    private val encodeCompatible: (suspend (ImportProbe, ImportPlan, File, File, (Int) -> Unit, (File) -> Boolean) -> Unit)? =
        { probe, plan, source, target, onProgress, tick ->
            ImportTranscoder(context, lease, compatible = true).transcode(probe, plan, source, target, onProgress, tick)
        },
    private val encoderReleasing: () -> Boolean = { lease?.held == true },
) {
    /** Copies the chosen source fully into scratch storage and measures it.
     *  An already staged source is measured and reused instead of being
     *  read from the provider again. */
    suspend fun prepare(
        job: ImportJobRow,
        scratch: File,
        stop: () -> Boolean,
        onProgress: (Int) -> Unit = {},
    ): ImportPrepared {
        val source = File(scratch, "source")
        // When the staged file cannot be read, staged returns null and the source is copied from
        // the provider again. A probe failure on it is thrown from staged instead.
        if (source.isFile) staged(source, stop)?.let { return prepared(job, it.probe, it.sha256, it.size) }

        // Copied under a temporary name and renamed only once complete.
        val part = File(scratch, "source.tmp")
        // This discards a partial copy left by an interrupted earlier attempt.
        part.delete()
        // The pre-check trusts the reported size. When that size is zero or negative, only the
        // floor itself is checked here, and the periodic checks below still apply.
        if (freeBytes() - job.sourceSizeBytes < floorBytes()) {
            throw ImportStageRefused("space_short")
        }
        val sha = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        // Starts at the threshold so the first chunk is checked at once.
        var checkpoint = FLOOR_CHECK_BYTES
        var lastDecile = -1
        val size = try {
            val open = openSource(job.sourceUri) ?: throw ImportStageRefused("choose_again")
            open.use { input ->
                part.outputStream().use { output ->
                    val block = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        if (stop()) throw ImportStagePaused()
                        val read = input.read(block)
                        if (read < 0) break
                        copied += read
                        checkpoint += read
                        // Free space is re-checked every FLOOR_CHECK_BYTES copied.
                        if (checkpoint >= FLOOR_CHECK_BYTES) {
                            checkpoint = 0L
                            if (freeBytes() < floorBytes()) {
                                throw ImportStageRefused("space_short")
                            }
                        }
                        sha.update(block, 0, read)
                        output.write(block, 0, read)
                        // Whole percents against the reported size, reported only when they change.
                        if (job.sourceSizeBytes <= 0L) continue
                        // Progress is capped at 99, so the copy itself never reports 100. For
                        // example, 3 MiB copied of a reported 4 MiB gives 75. A source larger than
                        // reported stays at 99.
                        val percent = (100 * copied / job.sourceSizeBytes).toInt().coerceIn(0, 99)
                        if (percent != lastDecile) {
                            lastDecile = percent
                            onProgress(percent)
                        }
                    }
                    output.fd.sync()   // durable before the rename publishes it
                    copied
                }
            }
        } catch (paused: ImportStagePaused) {
            part.delete()
            throw paused
        } catch (refused: ImportStageRefused) {
            part.delete()
            throw refused
        } catch (e: IOException) {
            // Every failure deletes the partial file, so a later attempt never mistakes it for a
            // complete copy.
            part.delete()
            // Low space is reported ahead of a lost source.
            if (freeBytes() < floorBytes()) throw ImportStageRefused("space_short")
            throw ImportStageRefused("choose_again")
        } catch (other: Exception) {
            part.delete()
            throw ImportStageRefused("choose_again")
        }
        // A failed rename is retried later rather than refused, because the copied bytes
        // themselves were complete.
        if (!part.renameTo(source)) {
            part.delete()
            throw ImportStageLater("source_commit")
        }

        val probe = try {
            probeOf(source)
        } catch (probeProblem: ImportProbeFailure) {
            // The staged source is removed so the next prepare does not reuse a file the probe
            // rejected.
            source.delete()
            throw ImportStageRefused(probeProblem.reason.name.lowercase())
        }
        return prepared(job, probe, sha.digest().toHex(), size)
    }

    /** Produces the validated `out.mp4` in scratch and returns what validation
     *  measured. Tries a stream copy first when allowed, then an encode; a
     *  failed or refused video conversion falls back to the compatible recipe. */
    suspend fun transcode(
        job: ImportJobRow,
        probe: ImportProbe,
        plan: ImportPlan,
        scratch: File,
        onProgress: (Int) -> Unit,
        stop: () -> Boolean,
        allowStreamCopy: Boolean = true,
        /** Encodes with [encodeCompatible] (when present) instead of [encode]. */
        compatible: Boolean = false,
    ): Long {
        // No fallback recipe once the compatible one is running, nor for non-video plans.
        val compatibleRecipe =
            if (compatible || plan.media != ImportMedia.VIDEO) null else encodeCompatible
        val output = File(scratch, "out.mp4")
        // This removes a rebase file left by an interrupted earlier call.
        File(scratch, REBASE_TEMP).delete()
        // Set once this call has encoded the output itself.
        var encoded = false

        // An out.mp4 already in scratch is not rebuilt here; it still goes through validation
        // below.
        if (!output.isFile && allowStreamCopy) {
            copyStreams(job, probe, plan, scratch, output, stop)
        }
        if (!output.isFile) {
            // Set when the encode was stopped for lack of space.
            var refusedReason: String? = null
            // The tick returns true to stop the encoder. refusedReason records whether it stopped
            // for low space, so the Paused it triggers becomes a space refusal rather than a
            // pause.
            val tick = { _: File ->
                stop() || run {
                    val low = freeBytes() < floorBytes()
                    if (low) refusedReason = "space_short"
                    low
                }
            }
            val staged = File(scratch, "source")
            val composition = File(scratch, "clean.mp4")
            try {
                // A source with several tracks is remuxed into a clean file first.
                val source = if (severalTracks(staged)) {
                    composition.delete()
                    // The remux needs room for roughly another copy of the staged source on top of
                    // the floor.
                    if (freeBytes() - staged.length() < floorBytes()) {
                        throw ImportStageRefused("space_short")
                    }
                    remux(staged, composition, stop) { freeBytes() < floorBytes() }
                    composition
                } else {
                    staged
                }
                // Compatible mode falls back to the default encoder when no compatible recipe is
                // present.
                val encoder = if (compatible) encodeCompatible ?: encode else encode
                try {
                    encoder(probe, plan, source, output, onProgress, tick)
                } finally {
                    // The remuxed composition is removed whether the encode succeeds or fails.
                    composition.delete()
                }
            } catch (stopped: ImportTranscoder.Paused) {
                refusedReason?.let { throw ImportStageRefused(it) }
                throw ImportStagePaused()
            } catch (stopped: ImportStagePaused) {
                throw stopped
            } catch (refused: ImportStageRefused) {
                throw refused
            } catch (ended: CancellationException) {
                throw ended
            } catch (problem: Exception) {
                // A stop that surfaced as an ordinary exception still counts as a pause, and is
                // never treated as a failed conversion.
                if (stop()) throw ImportStagePaused()
                refusedReason?.let { throw ImportStageRefused(it) }
                val recipe = if (compatible) " (compatible)" else ""
                val cause = buildString {
                    append(problem::class.java.simpleName)
                    (problem as? ExportException)?.let { append(" ").append(it.errorCodeName) }
                    append(": ").append(problem.message?.take(300))
                    append(" ")
                    problem.cause?.let { append("<- ${it::class.java.simpleName}: ${it.message?.take(200)}") }
                }
                Log.i("PoseImport", "conversion failed$recipe: $cause " +
                    "plan=${plan.width}x${plan.height}@${plan.fps.toInt()} " +
                    "src=${probe.width}x${probe.height} ${probe.videoCodecMime} rot=${probe.rotationDegrees}")
                // compatibleRecipe is null when this call is already the compatible one or when
                // the plan is not video.
                if (compatibleRecipe == null) {
                    throw ImportStageRefused("export_failed")
                }
                return convertCompatible(job, probe, plan, scratch, output, onProgress, stop)
            }
            encoded = true
        }

        // validate returns from inside the try, so problem is only assigned when validation
        // refused the output.
        val problem = try {
            return validate(output, plan, probe.durationUs, stop)
        } catch (late: ImportValidationException) {
            // A wrong first picture on an encoded (or copy-free) output gets one
            // local rebase before the output is judged.
            if ((!allowStreamCopy || encoded) &&
                late.reason == "output_first_picture" &&
                rebaseToFirstPicture(output, scratch, stop)
            ) {
                Log.i("PoseImport", "output rebased to its first picture")
                try {
                    return validate(output, plan, probe.durationUs, stop)
                } catch (again: ImportValidationException) {
                    again
                }
            } else {
                late
            }
        }
        // A refused output that may have come from a stream copy is converted instead.
        if (allowStreamCopy) {
            Log.i("PoseImport", "output refused, converting: ${problem.reason}" +
                problem.detail?.let { " ($it)" }.orEmpty())
            output.delete()
            return transcode(job, probe, plan, scratch, onProgress, stop, allowStreamCopy = false)
        }
        val recipe = if (compatible) " (compatible)" else ""
        val detail = problem.detail?.let { " [$it]" }.orEmpty()
        Log.i("PoseImport", "validate refused$recipe: ${problem.reason}" +
            detail + " (${outputFacts(output)}, plan=${plan.width}x${plan.height}@${plan.fps.toInt()} " +
            "src=${probe.width}x${probe.height} rot=${probe.rotationDegrees} dur=${probe.durationUs})")
        output.delete()
        if (compatibleRecipe == null) throw ImportStageRefused("output_invalid")
        return convertCompatible(job, probe, plan, scratch, output, onProgress, stop)
    }

    /** Re-writes the output through a stream copy so that it starts at its
     *  first picture. `true` when the rebased file replaced the output. */
    private fun rebaseToFirstPicture(output: File, scratch: File, stop: () -> Boolean): Boolean {
        val partial = File(scratch, REBASE_TEMP)
        partial.delete()
        try {
            return try {
                if (freeBytes() - output.length() < floorBytes()) {
                    throw ImportStageRefused("space_short")
                }
                streamCopy(output, partial, stop) { freeBytes() < floorBytes() }
                // After a successful rename the partial file no longer exists, so the finally
                // delete only removes a leftover.
                partial.renameTo(output)
            } catch (stopped: ImportStagePaused) {
                throw stopped
            } catch (refused: ImportStageRefused) {
                // Only a space refusal leaves this method. Any other refusal or error just reports
                // no rebase, and the output is judged as it is.
                if (refused.reason == "space_short") throw refused
                false
            } catch (other: Exception) {
                false
            }
        } finally {
            partial.delete()
        }
    }

    /** Converts again with the compatible recipe, after giving a releasing
     *  encoder up to [RELEASE_WAIT_MS] to let go. */
    private suspend fun convertCompatible(
        job: ImportJobRow,
        probe: ImportProbe,
        plan: ImportPlan,
        scratch: File,
        output: File,
        onProgress: (Int) -> Unit,
        stop: () -> Boolean,
    ): Long {
        output.delete()
        var waited = 0L
        // With the defaults this is at most 50 polls of 100 ms. The wait also ends as soon as the
        // encoder is no longer held.
        while (encoderReleasing() && waited < RELEASE_WAIT_MS) {
            if (stop()) throw ImportStagePaused()
            delay(RELEASE_POLL_MS)
            waited += RELEASE_POLL_MS
        }
        Log.i("PoseImport", "converting again in compatible mode")
        return transcode(job, probe, plan, scratch, onProgress, stop, allowStreamCopy = false, compatible = true)
    }

    /** Tries the copy path; `true` means `out.mp4` is now in scratch.
     *  `false` leaves the staged source untouched for the encoder. */
    private fun copyStreams(
        job: ImportJobRow,
        probe: ImportProbe,
        plan: ImportPlan,
        scratch: File,
        output: File,
        stop: () -> Boolean,
    ): Boolean {
        val source = File(scratch, "source")
        // Sound is only inspected when the probe found audio tracks.
        val sound = if (probe.audioTrackCount > 0) soundOf(source) else null
        // An unknown or missing quality key is treated as COMPRESS.
        val quality = ImportQuality.ofKey(job.quality) ?: ImportQuality.COMPRESS
        if (!ImportRemux.eligible(probe, plan, sound, quality)) return false

        val partial = File(scratch, "out.mp4.copy.tmp")
        partial.delete()
        val started = wallMs()
        try {
            // Too little room for a copy is not a refusal here; returning false lets the encoder
            // handle the import.
            if (freeBytes() - source.length() < floorBytes()) return false
            streamCopy(source, partial, stop) { freeBytes() < floorBytes() }
            // Published under the output name only once the copy is complete.
            if (!partial.renameTo(output)) {
                partial.delete()
                return false
            }
            Log.i("PoseImport", "stream copy: ${output.length()}b in ${wallMs() - started}ms")
            return true
        } catch (stopped: ImportStagePaused) {
            partial.delete()
            throw stopped
        } catch (ended: CancellationException) {
            // Cancellation is never swallowed as a failed copy.
            partial.delete()
            throw ended
        } catch (refused: ImportRemux.NotCopyable) {
            partial.delete()
            Log.i("PoseImport", "stream copy skipped: ${refused.why ?: refused::class.java.simpleName}")
        } catch (other: Exception) {
            partial.delete()
            Log.i("PoseImport", "stream copy skipped: ${other::class.java.simpleName}")
        }
        return false
    }

    /** Size, dimensions and rotation of the output's video track, for logging.
     *  Degrades to a placeholder when the file cannot be read. */
    private fun outputFacts(output: File): String = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(output.path)
            // first throws when the file has no video track, and runCatching then yields the
            // placeholder.
            val video = (0 until extractor.trackCount)
                .map { extractor.getTrackFormat(it) }
                .first { it.getString(android.media.MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            val width = video.getInteger(android.media.MediaFormat.KEY_WIDTH)
            val height = video.getInteger(android.media.MediaFormat.KEY_HEIGHT)
            val rotation = if (video.containsKey(android.media.MediaFormat.KEY_ROTATION))
                video.getInteger(android.media.MediaFormat.KEY_ROTATION) else 0
            "out=${width}x${height} rot=$rotation ${output.length()}b"
        } finally {
            extractor.release()
        }
    }.getOrElse { "out=? ${output.length()}b" }

    /** Hashes and probes an already staged source; `null` when it cannot be read. */
    private fun staged(source: File, stop: () -> Boolean): Staged? {
        val hash = MessageDigest.getInstance("SHA-256")
        var size = 0L
        try {
            source.inputStream().use { input ->
                val block = ByteArray(65_536)
                while (true) {
                    if (stop()) throw ImportStagePaused()
                    val read = input.read(block)
                    if (read < 0) break
                    hash.update(block, 0, read); size += read
                }
            }
        } catch (stopped: ImportStagePaused) { throw stopped } catch (failure: Exception) { return null }
        val probe = try { probeOf(source) } catch (problem: ImportProbeFailure) {
            if (problem.reason == ImportProbeReason.UNREADABLE) {
                // An unreadable staged file is retried later rather than refused.
                throw ImportStageLater("source_unreadable")
            }
            // Other probe failures delete the staged file and refuse the import with the reason's
            // lowercase name.
            source.delete(); throw ImportStageRefused(problem.reason.name.lowercase())
        }
        return Staged(probe, hash.digest().toHex(), size)
    }

    private fun prepared(job: ImportJobRow, probe: ImportProbe, sha256: String, size: Long): ImportPrepared {
        val taken = ImportTime.takenAt(job.createdAtMs)
        return ImportPrepared(
            probe,
            sha256,
            size,
            taken.takenAtMs,
            taken.dateSource.wire,
            defaultTitle(job.sourceName),
            job.sourceName,
        )
    }

    /** The source name without its extension, trimmed and cut to 40 characters,
     *  or a localized default when nothing is left. */
    private fun defaultTitle(sourceName: String?): String =
        sourceName?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }?.take(40)
            ?: t("Imported video", "导入的视频")

    private class Staged(val probe: ImportProbe, val sha256: String, val size: Long)

    private companion object {
        /** Read size of the source copy. */
        const val COPY_BUFFER_BYTES = 1 shl 20
        /** How much the copy moves between checks against [floorBytes]. */
        const val FLOOR_CHECK_BYTES = 4L shl 20
        private const val REBASE_TEMP = "out.mp4.rebase.tmp"
        /** How long a compatible retry waits for the encoder to be released. */
        const val RELEASE_WAIT_MS = 5_000L
        const val RELEASE_POLL_MS = 100L
    }
}
