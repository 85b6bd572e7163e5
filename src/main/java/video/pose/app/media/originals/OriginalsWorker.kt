package video.pose.app.media.originals

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import video.pose.app.PoseApp
import video.pose.app.control.PassResult

/**
 * Background work for originals. It resumes the app graph headlessly, takes
 * the periodic opportunity and runs one bounded upload slice. It then does any
 * owed import step and recording-output reconcile.
 */
class OriginalsWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    /** A missing graph or a failed resume is a failure. No mount is a clean
     *  success. Anything thrown after that retries. */
    override suspend fun doWork(): Result {
        val graph = (applicationContext as? PoseApp)?.graph ?: return Result.failure()
        // CancellationException is rethrown so that a stopped worker is not recorded as a failure.
        val mount = try {
            graph.resumeHeadless() ?: return Result.success()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            return Result.failure()
        }
        mount.uploader.workRunBegan()
        // Only runs tagged as resume runs may treat paused uploads as done.
        val resumeIntent = "pose.originals.resume" in tags
        if (resumeIntent) mount.uploader.resumeRunBegan()
        return try {
            val control = graph.periodicOpportunity(mount)
            // The lambda hands over the already resumed mount. Errors inside the slice become null
            // and lead to a retry, not a throw.
            val left = slice(revalidate = revalidates(tags)) { mount }
            // A step result means import work is still owed.
            val head = graph.importEngineHeadless()
            val importOwed = head?.headlessStep() != null
            // A null reconcile or a false result counts as nothing owed.
            val conversionDrawingFacts = mount.recordingOutputsReconcile?.invoke() == true
            // A null snapshot, from no mount or a failed slice, always retries, because success
            // needs a snapshot. For example, runnable 3 with paused true succeeds on a normal run
            // but retries on a resume run.
            resultOf(left, control, importOwed, resumeIntent, conversionDrawingFacts)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Any thrown failure retries with WorkManager backoff.
            Result.retry()
        }
    }

    companion object {
        /** Drain runs skip revalidation; every other run revalidates. */
        internal fun revalidates(tags: Set<String>): Boolean = "pose.originals.drain" !in tags

        /** Maps the run's outcome to a WorkManager result. */
        internal fun resultOf(
            left: UploadSnapshot?,
            control: PassResult? = null,
            importOwed: Boolean = false,
            resumeRun: Boolean = false,
            recordingOutputOwed: Boolean = false,
        ): ListenableWorker.Result = when {
            // Nothing runnable is left (or it is paused and this is not a
            // resume run), control is not incomplete and no import or
            // recording-output work is owed: quiet success.
            left != null && (left.runnable <= 0L ||
                (left.paused && !resumeRun)) &&
                control !is PassResult.Incomplete && !importOwed &&
                !recordingOutputOwed -> ListenableWorker.Result.success()
            // Anything else is still pending: retry.
            else -> ListenableWorker.Result.retry()
        }

        /** Starts the mount and runs one bounded upload slice, followed by a
         *  short stream-veto slice. Returns null when there is no mount or
         *  anything fails. */
        suspend fun slice(
            maxMs: Long = 300_000L,
            revalidate: Boolean = false,
            mount: () -> OriginalsMount?,
        ): UploadSnapshot? = try {
            val m = mount()
            if (m == null) {
                null
            } else {
                m.start()
                val snapshot = m.uploader.slice(maxMs, revalidate)
                // The veto slice has a fixed 15-second budget, separate from maxMs.
                m.streamVetoes.slice(15_000L)
                // The snapshot is taken before the veto slice, so it shows upload state only. The
                // veto slice's outcome never affects the result.
                snapshot
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
    }
}
