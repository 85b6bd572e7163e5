/*
 * Adapts the import pipeline's stages to Android. Preparing and transcoding are handed to the
 * transcode stage on the IO dispatcher. Freezing reads the transcoded file named by OUTPUT_NAME
 * from the scratch directory and packs it, so that file must be present before freeze is called.
 * Copying publishes the packed result to the album. Packaging and publishing exceptions are turned
 * into ImportStagePaused or ImportStageRefused with a reason string.
 */
package video.pose.app.album.imports

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.album.AlbumAuthority
import video.pose.app.album.AlbumCopyEngine
import video.pose.app.album.AlbumCopyFiles
import video.pose.app.album.AndroidAlbumThumbnailer
import video.pose.app.album.CopyKey
import video.pose.app.album.ExportSizeSupport
import video.pose.app.album.ImportCopyNoRoom
import video.pose.app.control.ImportEncoderLease
import video.pose.app.media.AndroidAssetFiles

/**
 * The Android [ImportDevice]: transcoding runs through [AndroidImportTranscode],
 * packaging through [ImportPackager] and publication through [ImportCopyPublisher].
 */
internal class AndroidImportDevice(
    context: Context,
    private val owner: String,
    private val files: AndroidAssetFiles,
    private val copyEngine: AlbumCopyEngine,
    private val copyFiles: AlbumCopyFiles,
    private val authority: AlbumAuthority,
    private val mediaRoot: File,
    private val freeBytes: () -> Long,
    private val floorBytes: () -> Long,
    private val wallMs: () -> Long = System::currentTimeMillis,
    private val encoderLease: ImportEncoderLease? = null,
    private val transcodeStage: AndroidImportTranscode = AndroidImportTranscode(
        context,
        freeBytes = freeBytes,
        floorBytes = floorBytes,
        wallMs = wallMs,
        lease = encoderLease,
    ),
) : ImportDevice {
    // Looked up once, on first use.
    private val encoderSupport: ExportSizeSupport? by lazy {
        // A null result makes encoderFit return the requested size unchanged.
        ImportTranscoder.importEncoderSupport()
    }

    /**
     * Forwards to the progress-reporting overload with a callback that does nothing.
     */
    override suspend fun prepare(
        job: ImportJobRow,
        attempt: Int,
        scratch: File,
        stop: () -> Boolean,
    ): ImportPrepared = prepare(job, attempt, scratch, stop) {}

    override suspend fun prepare(
        job: ImportJobRow,
        attempt: Int,
        scratch: File,
        stop: () -> Boolean,
        onProgress: (Int) -> Unit,
    ): ImportPrepared = withContext(Dispatchers.IO) {
        // The attempt number is not forwarded to the transcode stage.
        transcodeStage.prepare(job, scratch, stop, onProgress)
    }

    override suspend fun transcode(
        job: ImportJobRow,
        attempt: Int,
        probe: ImportProbe,
        plan: ImportPlan,
        scratch: File,
        onProgress: (Int) -> Unit,
        stop: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        transcodeStage.transcode(job, probe, plan, scratch, onProgress, stop)
    }

    /**
     * Returns width and height unchanged when there is no encoder support or ImportPlan.encoderFit
     * gives null, so 1920 by 1080 stays 1920 by 1080 in either case.
     */
    override fun encoderFit(width: Int, height: Int): Pair<Int, Int> {
        val support = encoderSupport
        if (support != null) {
            val fit = ImportPlan.encoderFit(width, height, support)
            if (fit != null) return fit
        }
        return width to height
    }

    override suspend fun freeze(
        job: ImportJobRow,
        attempt: Int,
        plan: ImportPlan,
        scratch: File,
        stop: () -> Boolean,
    ): ImportPacked {
        // This read sits outside the try, so its exceptions are not mapped to stage outcomes.
        val transcoded = ImportOutput.read(File(scratch, OUTPUT_NAME))
        try {
            // A fresh packager is built on each call, with elapsed time taken from the same wall
            // clock as the rest of the device.
            return ImportPackager(files, elapsedMs = { wallMs() }).pack(
                transcoded,
                owner,
                job.id,
                plan,
                stop,
                freeBytes,
                floorBytes,
            )
        } catch (_: ImportPackagingPaused) {
            // A paused packaging run becomes a stage pause.
            throw ImportStagePaused()
        } catch (e: ImportPackagingException) {
            throw ImportStageRefused(e.reason)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broad Exception catch below, so a cancelled
            // coroutine is not reported as output_invalid.
            throw e
        } catch (_: Exception) {
            // Any other packaging failure is refused with the output_invalid reason.
            throw ImportStageRefused("output_invalid")
        }
    }

    override suspend fun copy(
        job: ImportJobRow,
        packed: ImportPacked,
        stop: () -> Boolean,
    ): CopyKey {
        try {
            // A new publisher is built for each copy, and the stop check is passed in as
            // cameraBusy.
            return ImportCopyPublisher(
                owner = owner,
                engine = copyEngine,
                files = copyFiles,
                authority = authority,
                mediaRoot = mediaRoot,
                thumbnails = AndroidAlbumThumbnailer(),
                cameraBusy = stop,
                wallMs = wallMs,
            ).publish(sessionId = job.sessionId, runId = job.runId, packed = packed)
        } catch (_: ImportCopyPublisher.Paused) {
            throw ImportStagePaused()
        } catch (_: ImportCopyNoRoom) {
            // A lack of room for the copy is refused with the space_short reason.
            throw ImportStageRefused("space_short")
        }
    }

    companion object {
        // Transcoded output file name inside the scratch directory.
        const val OUTPUT_NAME = "out.mp4"

        const val SOURCE_NAME = "source"
    }
}
