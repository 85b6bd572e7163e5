/*
 * Bundles marks, voiceovers and the live-item map into a Triple, in that order, without filtering
 * them.
 */
package video.pose.app.album.threads

import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

private class RoomVideoCommentsSourcesLambda {
    suspend operator fun invoke(
        marks: List<RunMark>,
        voiceovers: List<RunVoiceover>,
        live: Map<String, ThreadItem.Live>,
    ) = Triple(
        first = marks,
        second = voiceovers,
        third = live,
    )
}
