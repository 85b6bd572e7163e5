package video.pose.app.album.imports

import java.io.File
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

/**
 * Runs import jobs stage by stage.
 *
 * Every write to a job row is fenced on the job's attempt: when the fenced write is refused, the step
 * writes nothing further and reports [StepResult.Waiting].
 */
class ImportEngine(private val device: ImportDevice) : ImportPipeline, ImportServiceHost {

    companion object {
        /**
         * Wait between retries: doubles from 5 s with each try, capped at 5 minutes.
         */
        internal fun backoffMs(tried: Int): Long {
            // The shift is capped at 10 so it cannot overflow, and tried of 0 or less counts as 1.
            // For example, tried=1 gives 5 s, tried=3 gives 20 s, tried=6 gives 160 s, and from
            // tried=7 (320 s) it stays at 300 s.
            val base = 5_000L shl minOf((tried - 1).coerceAtLeast(0), 10)
            return minOf(base, 300_000L)
        }

        /**
         * Tells the user to restart the app to continue importing.
         */
        val RESTART_WORDS: String
            get() = t(
                "Restart the app to continue importing",
                "需要重启应用以继续导入",
            )
    }

    /**
     * Transcode the source to the job's plan, record the duration, then move on to packaging.
     */
    private suspend fun transcoding(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        // A probe or plan that cannot be read fails the job rather than retrying.
        val probe = ImportStored.probe(job.probeJson)
            ?: return fail(job, "output_invalid")
        val planJson = ImportStored.plan(job.planJson)
            ?: return fail(job, "output_invalid")

        // Rebuild the plan from the probe and the job's quality. If it differs from the stored plan,
        // the rebuilt plan is written to the row and used.
        val rebuilt = ImportPlan.of(
            probe = probe,
            quality = ImportQuality.ofKey(job.quality) ?: ImportQuality.COMPRESS,
            budget = device::budget,
        ) ?: return fail(job, "output_invalid")
        if (rebuilt != planJson) {
            val aligned = fenced(job, attempt) { it.copy(planJson = ImportStored.encode(rebuilt)) }
            // A refused write stops the step before any transcoding starts.
            if (!aligned) return StepResult.Waiting
        }
        val plan = rebuilt
        log("${job.id} transcoding: ${plan.width}x${plan.height}@${plan.fps.toInt()} ${plan.videoBitsPerSecond}bps")

        val source = scratch(job.id)
        val durationMs = device.transcode(job, attempt, probe, plan, source,
            { progress(job.id, attempt, it) }, stop)
        // Duration and 100 percent are written only after transcode returns.
        val recorded = fenced(job, attempt) { it.copy(durationMs = durationMs, percent = 100) }
        if (!recorded) return StepResult.Waiting

        return advance(job, attempt, ImportStage.PACKAGING)
    }

    /**
     * Freeze the transcoded output and record its inventory, then move on to copying.
     */
    @Throws(ImportPackagingException::class)
    private suspend fun packaging(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        // A recorded inventory means packaging already finished on an earlier run, so freezing is
        // skipped and the step only advances.
        if (job.inventoryJson != null) return advance(job, attempt, ImportStage.COPYING)
        val plan = ImportStored.plan(job.planJson) ?: return fail(job, "output_invalid")
        val source = scratch(job.id)
        val frozen = device.freeze(job, attempt, plan, source, stop)
        log("${job.id} packaged: ${frozen.assets.size} assets ${frozen.assets.sumOf { it.sizeBytes }}b")
        val recorded = fenced(job, attempt) {
            it.copy(
                inventoryJson = frozen.inventory().encode(),
                sizeBytes = frozen.assets.sumOf { a -> a.sizeBytes },
                assetCount = frozen.assets.size,
                percent = 100,
            )
        }
        // If the write is refused, the scratch files stay in place and nothing is deleted.
        if (!recorded) return StepResult.Waiting
        // The scratch files are no longer needed once the inventory is recorded.
        File(scratch(job.id), "source").delete()
        File(scratch(job.id), "out.mp4").delete()
        File(scratch(job.id), "out.mp4.copy.tmp").delete()
        File(scratch(job.id), "out.mp4.rebase.tmp").delete()
        return advance(job, attempt, ImportStage.COPYING)
    }
}
