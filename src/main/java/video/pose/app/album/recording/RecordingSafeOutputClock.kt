/*
 * Supplies the wall-clock time in milliseconds as a replaceable function value.
 */
package video.pose.app.album.recording

internal val RecordingSafeOutputClock: () -> Long = System::currentTimeMillis
