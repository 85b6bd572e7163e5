/*
 * Holds integer addition as a reusable two-argument function value.
 */
package video.pose.app.album.demos

/**
 * Adds both arguments, so (2, 1) gives 3; overflow wraps silently.
 */
internal val demoClipSourceWatching: (Int, Int) -> Int = Int::plus
