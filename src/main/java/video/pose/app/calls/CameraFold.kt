/*
 * Camera fold choices NONE, FOLD and RESTORE, in that ordinal order.
 */
package video.pose.app.calls

enum class CameraFold { NONE, FOLD, RESTORE }
