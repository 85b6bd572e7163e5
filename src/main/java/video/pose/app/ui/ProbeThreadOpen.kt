/*
 * Asks the comments sync whether the card's thread can open, giving UNKNOWN when there is no sync
 * or it returns null.
 */
package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.album.threads.ThreadOpenState
import video.pose.app.album.threads.VideoThreadCardModel

internal suspend fun probeThreadOpen(
    graph: AppGraph,
    card: VideoThreadCardModel,
): ThreadOpenState =
    graph.videoCommentsSync()?.probeThreadOpen(card.key, card.scope) ?: ThreadOpenState.UNKNOWN
