/*
 * Two capture modes, run or replay, with the same constant names as CaptureKind.
 */
package video.pose.core.model

enum class CaptureMode { RUN, REPLAY }
