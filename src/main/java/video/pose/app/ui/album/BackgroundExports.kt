/*
 * Keeps the process-wide export state in a StateFlow and hands jobs to WorkManager by id. start
 * registers the job under a random UUID, marks the state RUNNING and enqueues unique work whose
 * input data carries only that id. The worker later calls take with that data to fetch the job.
 * Because jobs live only in this in-memory map, take returns null for an id this process did not
 * register.
 */
package video.pose.app.ui.album

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder of the export state and of the jobs handed to
 * [ExportWorker] through WorkManager.
 */
internal object BackgroundExports {
    private val mutable = MutableStateFlow<ExportState?>(null)
    val state: StateFlow<ExportState?> = mutable
    /**
     * Keyed by the UUID placed in the work input; entries leave through take or clear.
     */
    private val jobs = ConcurrentHashMap<String, ExportJob>()

    /** A second job is rejected while one is running. */
    @Synchronized
    fun start(
        context: Context,
        job: ExportJob,
        enqueue: (Context, String) -> Unit = ::enqueueWork,
    ): Boolean {
        val current = mutable.value
        // Only RUNNING blocks; a DONE or FAILED state from an earlier job lets a new one start.
        // @Synchronized makes this check and the state write atomic between concurrent callers.
        if (current?.phase == ExportPhase.RUNNING) return false
        val id = UUID.randomUUID().toString()
        // Stored before enqueueing so the worker can always find the job by its id.
        jobs[id] = job
        mutable.value = ExportState(job.title, ExportPhase.RUNNING)
        enqueue(context.applicationContext, id)
        return true
    }

    private fun enqueueWork(context: Context, id: String) {
        // REPLACE drops any pending work under the same name, and the request runs as ordinary
        // work when expedited quota is exhausted.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ExportWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_JOB, id).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build(),
        )
    }

    /** Stop the work and return the published state to idle. */
    fun cancel(
        context: Context,
        cancelWork: (Context) -> Unit = {
            WorkManager.getInstance(it).cancelUniqueWork(WORK)
        },
    ) {
        cancelWork(context.applicationContext)
        mutable.value = null
    }

    /**
     * Removing the entry means a second take with the same data returns null.
     */
    internal fun take(data: Data): ExportJob? = data.getString(KEY_JOB)?.let(jobs::remove)
    internal fun update(state: ExportState?) { mutable.value = state }
    internal fun clear() { mutable.value = null; jobs.clear() }

    private const val KEY_JOB = "job"
    const val WORK = "pose.export.with-drawings"
}
