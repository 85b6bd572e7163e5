/*
 * Hands a group's public or private visibility write to the talk model.
 */
package video.pose.app.chat

internal suspend fun ChatGraph.setChannelPublicBody(
    model: ChatGraph.TalkViewModel,
    group: String,
    isPublic: Boolean,
) {
    model.writeVisibility(group, isPublic)
}
