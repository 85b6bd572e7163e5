@file:JvmName("WatchTogetherKt")

package video.pose.app.album

/** Playback speeds allowed in a shared session. */
val WATCH_SPEEDS = listOf(0.25f, 0.5f, 1f, 2f)
