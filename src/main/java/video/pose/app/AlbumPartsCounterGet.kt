/*
 * Reads the counter's current value with a single atomic get.
 */
package video.pose.app

import java.util.concurrent.atomic.AtomicLong

internal fun AlbumPartsCounterGet(counter: AtomicLong): Long = counter.get()
