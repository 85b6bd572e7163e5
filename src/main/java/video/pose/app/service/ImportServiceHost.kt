package video.pose.app.service

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.imports.ImportStatus

/**
 * What [ImportService] needs from the app: something to run and something to
 * watch.
 */
interface ImportServiceHost {
    /** Start the import loop in [scope] on [dispatcher]. */
    fun start(scope: CoroutineScope, dispatcher: CoroutineDispatcher): Job

    /** Observed to stop the service once work settles. */
    val jobs: StateFlow<List<ImportStatus>>

    /** Whether the process must stay promoted after the visible row is gone. */
    suspend fun serviceWorkRemaining(): Boolean

    /** Checkpoint every import; called when the foreground service times out. */
    suspend fun pauseAll()

    /** Hand the remaining work to the worker. */
    suspend fun handOffToWorker()
}
