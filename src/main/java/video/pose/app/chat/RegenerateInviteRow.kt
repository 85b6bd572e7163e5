/*
 * Delegates to rowInvite for the given group, passing true as its flag.
 */
package video.pose.app.chat

suspend fun ChatGraph.TalkViewModel.regenerateInviteRow(group: String) {
    rowInvite(group, true)
}
