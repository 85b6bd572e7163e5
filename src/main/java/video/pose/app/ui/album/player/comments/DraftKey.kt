/*
 * Builds the draft storage key by joining a version tag, account id, rider id, session id and run
 * id with pipes.
 */
package video.pose.app.ui.album.player.comments

import video.pose.app.album.RunKey

data class DraftKey(val accountId: String, val run: RunKey) {
    val storageKey get() = listOf(
        "v3",
        accountId,
        run.riderId,
        run.clip.sessionId,
        run.clip.runId,
    ).joinToString("|")
}
