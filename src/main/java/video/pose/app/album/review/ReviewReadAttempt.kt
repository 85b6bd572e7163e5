/*
 * One numbered attempt to read from a source, with two flags starting false.
 */
package video.pose.app.album.review

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

class ReviewReadAttempt
internal constructor(internal val source: ReviewReadSource, internal val ordinal: Long) {
    // AtomicBoolean lets threads change it without a lock.
    internal val retired = AtomicBoolean()
    // Collectors see each change of this value.
    internal val fence = MutableStateFlow(false)
}
