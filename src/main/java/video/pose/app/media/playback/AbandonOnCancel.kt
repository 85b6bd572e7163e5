/*
 * Sets the shared abandoned flag on any call and ignores the throwable.
 */
package video.pose.app.media.playback

import java.util.concurrent.atomic.AtomicBoolean

internal class AbandonOnCancel(private val abandoned: AtomicBoolean) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) = abandoned.set(true)
}
