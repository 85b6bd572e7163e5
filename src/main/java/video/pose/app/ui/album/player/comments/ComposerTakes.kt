/*
 * Looks up, commits and drops recorded takes, each call scoped by a RunKey; a commit ties a take
 * to a moment and returns a receipt.
 */
package video.pose.app.ui.album.player.comments

import video.pose.app.album.RunKey

interface ComposerTakes {
    suspend fun lookup(key: RunKey, ref: String): TakeLookup
    suspend fun commit(
        key: RunKey,
        anchor: ComposerMoment,
        take: TakeResult,
        presentation: TakePresentation,
    ): TakeReceipt
    suspend fun drop(key: RunKey, ref: String)
}
