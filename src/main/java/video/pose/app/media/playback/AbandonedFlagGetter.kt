/*
 * Reads the shared abandoned flag so a blocking read can poll it.
 */
package video.pose.app.media.playback

import java.util.concurrent.atomic.AtomicBoolean

internal class AbandonedFlagGetter(private val abandoned: AtomicBoolean) : () -> Boolean {
    override fun invoke(): Boolean = abandoned.get()
}
