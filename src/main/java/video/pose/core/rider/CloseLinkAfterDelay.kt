/*
 * Closes the control link after a 200 millisecond pause.
 */
package video.pose.core.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import video.pose.core.transfer.ControlLink

private suspend fun CoroutineScope.closeLinkAfterDelay(link: ControlLink): Result<Unit> {
    delay(200)
    // An exception from close is returned as a failed Result instead of being thrown.
    return runCatching {
        link.close()
    }
}
