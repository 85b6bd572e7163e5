package video.pose.app.album.imports

import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t
import video.pose.core.album.ServerDateQuality

class ImportEngine(
    private val device: ImportDevice,
    private val usableBytes: () -> Long,
    private val floorBytes: () -> Long,
) : ImportPipeline, ImportServiceHost {

    /**
     * Prepares the source, plans the transcode and checks admission. On success
     * it records the source and plan on the job and moves it on to transcoding.
     */
    private suspend fun preparing(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        val scratch = scratch(job.id); scratch.mkdirs()
        log("${job.id} preparing")
        val prepared = device.prepare(job, attempt, scratch, stop) { pct ->
            progress(job.id, attempt, pct, ImportStage.PREPARING)
        }
        log(
            "${job.id} prepared: ${prepared.probe.width}x${prepared.probe.height} " +
                "${prepared.probe.durationUs / 1000}ms ${prepared.sourceSizeBytes}b"
        )
        // A missing or unknown quality key falls back to COMPRESS.
        val quality = ImportQuality.ofKey(job.quality) ?: ImportQuality.COMPRESS
        // No plan fits the chosen quality: the job fails.
        val plan = ImportPlan.of(prepared.probe, quality, device::canEncode) ?: return fail(job, "keep_too_large")
        when (val admission = ImportAdmission.decide(
            prepared.probe, plan, usableBytes.invoke(), floorBytes.invoke(),
            true,
        )) {
            is ImportAdmission.Refused -> return fail(job, admission.reason.code)
            ImportAdmission.Accepted -> Unit
        }
        // The taken date is the job's creation time, marked as import-time quality.
        val put = fenced(job, attempt) { it.copy(
            sourceName = prepared.sourceName,
            sourceSizeBytes = prepared.sourceSizeBytes,
            sourceSha256 = prepared.sourceSha256,
            dateTakenWallMs = it.createdAtMs,
            dateQuality = ServerDateQuality.IMPORT_TIME.wire,
            title = prepared.defaultTitle,
            sourceProbeJson = ImportStored.encode(prepared.probe),
            planJson = ImportStored.encode(plan),
        ) }
        // If the fenced update reports false, the step waits and does not advance to transcoding.
        return if (!put) return StepResult.Waiting else advance(job, attempt, ImportStage.TRANSCODING)
    }

    companion object {
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "需要重启应用以继续导入")

        /**
         * Delay doubles from 5 s per try and is capped at 300 s; tries of 0 or less count as the
         * first. Example: try 1 gives 5000, try 4 gives 40000, and try 7 would give 320000 but is
         * cut to 300000.
         */
        internal fun backoffMs(tried: Int): Long =
            (5_000L shl minOf((tried - 1).coerceAtLeast(0), 10)).coerceAtMost(300_000L)
    }
}
