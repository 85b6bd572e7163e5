/*
 * Logs each line no sooner than five seconds after the previous log, delaying as needed.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class UploaderReport(private val loggedAtMs: Ref.ObjectRef<Long?>, private val uploader: Uploader) {
    suspend operator fun invoke(line: String) {
        val prior = loggedAtMs.element
        // For example, last log at 1000 and now 3000 gives a 3000 ms wait.
        val waitMs = if (prior == null) 0L else prior + 5_000L - uploader.nowMs()
        if (waitMs > 0) delay(waitMs)
        uploader.log(line)
        loggedAtMs.element = uploader.nowMs()
    }
}
