/*
 * Performs one creation attempt for an import row. A Pending registration is accepted and then
 * re-read, and the engine is kicked only when that re-read is no longer Pending.
 */
package video.pose.app.album.imports

import java.util.concurrent.CancellationException
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.album.review.ReviewImportRegistration

internal class CreationJob(
    private val port: ReviewCreationPort,
    private val job: ImportJobRow,
    private val engine: ImportEngine,
    private val attemptKey: String,
) {
    suspend fun invoke() {
        try {
            val result = port.importRegistration(job)
            if (result == ReviewImportRegistration.Pending) {
                port.acceptImport(job)
                val registration = port.importRegistration(job)
                if (registration != ReviewImportRegistration.Pending) {
                    engine.kick()
                }
            }
        } catch (thrown: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine instead of being swallowed
            // as an ordinary failure.
            throw thrown
        } catch (thrown: Exception) {
            // Ordinary failures are dropped; the work slot is still released below.
        } finally {
            engine.creationWork.remove(attemptKey)
        }
    }
}
