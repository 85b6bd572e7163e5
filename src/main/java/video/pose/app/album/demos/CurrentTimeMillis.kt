/*
 * Holds the system clock's millisecond reader as a callable function value.
 */
package video.pose.app.album.demos

internal val CurrentTimeMillis: () -> Long = System::currentTimeMillis
