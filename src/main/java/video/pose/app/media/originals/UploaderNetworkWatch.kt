/*
 * Collects Boolean values and, only on a false-then-true change, sets networkBack and wakes the
 * uploader's loop.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class UploaderNetworkWatch(private val was: Ref.ObjectRef<Boolean?>, private val uploader: Uploader) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A null starting value counts as no loss, so a first true does nothing.
        val lostLink = was.element == false
        if (value && lostLink) {
            uploader.networkBack.set(true)
            uploader.wake.trySend(Unit)
        }
        was.element = value
    }
}
