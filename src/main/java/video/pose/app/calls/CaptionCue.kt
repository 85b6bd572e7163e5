/*
 * One caption cue: start and end in milliseconds, its text, and optional alternative text.
 */
package video.pose.app.calls

data class CaptionCue(val startMs: Long, val endMs: Long, val text: String, val alt: String?)
