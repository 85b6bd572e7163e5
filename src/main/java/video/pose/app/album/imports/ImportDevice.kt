package video.pose.app.album.imports

import video.pose.app.album.CopyKey
import java.io.File

/**
 * The per-platform processing the device layer must supply.
 */
interface ImportDevice {

    /**
     * Like the four-argument [prepare]; the default reports no progress and delegates to it.
     */
    suspend fun prepare(
        job: ImportJobRow,
        attempt: Int,
        scratch: File,
        stop: () -> Boolean,
        onProgress: (Int) -> Unit,
    ): ImportPrepared = prepare(job, attempt, scratch, stop)

    /**
     * Probe the source and derive the plan.
     */
    suspend fun prepare(job: ImportJobRow, attempt: Int, scratch: File, stop: () -> Boolean): ImportPrepared

    /**
     * Transcode the source according to [plan] into [scratch], reporting progress through [onProgress].
     */
    suspend fun transcode(
        job: ImportJobRow,
        attempt: Int,
        probe: ImportProbe,
        plan: ImportPlan,
        scratch: File,
        onProgress: (Int) -> Unit,
        stop: () -> Boolean,
    ): Long

    /**
     * The size a frame of the requested size can be encoded at; the default accepts it unchanged.
     */
    fun encoderFit(width: Int, height: Int): Pair<Int, Int> = width to height

    /**
     * Copy the packed import of [job] into storage.
     */
    suspend fun copy(job: ImportJobRow, packed: ImportPacked, stop: () -> Boolean): CopyKey

    /**
     * Freeze the accepted [plan] into [scratch].
     */
    @Throws(ImportPackagingException::class)
    suspend fun freeze(
        job: ImportJobRow,
        attempt: Int,
        plan: ImportPlan,
        scratch: File,
        stop: () -> Boolean,
    ): ImportPacked
}
