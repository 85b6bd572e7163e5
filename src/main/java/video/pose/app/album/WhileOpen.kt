/*
 * Collects a freshly built source flow into a callback, rethrowing failures only while the open
 * check still reports true.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal suspend fun <T> collectWhileOpen(
    isOpen: () -> Boolean,
    changes: () -> Flow<T>,
    each: suspend (T) -> Unit,
) {
    // Building the source inside flow defers calling changes until collection, so its own throws
    // also reach catch.
    flow { emitAll(changes()) }
        .catch { e ->
            // Failures after the source has been closed are swallowed.
            if (isOpen()) throw e
        }
        .collect { value -> each(value) }
}
