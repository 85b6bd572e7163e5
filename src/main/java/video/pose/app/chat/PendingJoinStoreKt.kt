@file:JvmName("PendingJoinStoreKt")

package video.pose.app.chat

// Stored form of a video-shared ref: "f:" for a folder, "r:" for a run, then the target id.
fun videoValue(input: JoinInput.Video): String =
    (if (input.target.kind == ShareKind.FOLDER) "f:" else "r:") + input.target.id

/**
 * Inverse of videoValue; any other prefix gives null, and the id after the prefix may be empty.
 */
fun videoInput(value: String): JoinInput.Video? = when {
    value.startsWith("r:") -> JoinInput.Video(ShareTarget(ShareKind.RUN, value.substring(2)))
    value.startsWith("f:") -> JoinInput.Video(ShareTarget(ShareKind.FOLDER, value.substring(2)))
    else -> null
}
