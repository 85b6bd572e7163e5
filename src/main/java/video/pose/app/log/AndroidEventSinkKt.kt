@file:JvmName("AndroidEventSinkKt")

package video.pose.app.log

/** The logcat tag used for all app events. */
const val LOG_TAG = "posevideo"
