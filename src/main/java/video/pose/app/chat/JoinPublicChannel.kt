/*
 * Hands a public channel's group straight to the view model's join.
 */
package video.pose.app.chat

internal suspend fun joinPublicChannel(model: ChatGraph.TalkViewModel, group: String) {
    model.submitPublicJoin(group)
}
