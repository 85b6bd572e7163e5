/*
 * Two capture kinds, run or replay, with the same constant names as CaptureMode.
 */
package video.pose.core.model

enum class CaptureKind { RUN, REPLAY }
