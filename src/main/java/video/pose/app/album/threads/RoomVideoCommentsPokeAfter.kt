/*
 * Sleeps until due by wallMs, but never less than debounceMs, then calls poke.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.delay

internal suspend fun RoomVideoComments.pokeAfter(due: Long) {
    delay((due - wallMs.invoke()).coerceAtLeast(debounceMs))
    poke()
}
