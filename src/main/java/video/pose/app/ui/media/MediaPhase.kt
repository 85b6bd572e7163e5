/*
 * An enum of four progress states: IDLE, LOADING, then DONE or FAILED.
 */
package video.pose.app.ui.media

internal enum class MediaPhase { IDLE, LOADING, DONE, FAILED }
