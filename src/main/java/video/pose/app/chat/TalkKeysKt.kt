@file:JvmName("TalkKeysKt")

package video.pose.app.chat

/** Routes a key to recording when recording accepts it, otherwise to talk when talk accepts it. */
internal fun routeKey(
    recordingAccepts: Boolean,
    recording: () -> Boolean,
    talkAccepts: () -> Boolean,
    talk: () -> Boolean,
): Boolean = if (recordingAccepts) recording() else talkAccepts() && talk()
