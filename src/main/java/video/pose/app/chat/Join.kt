/*
 * Forwards an invite code to the view model as a join request.
 */
package video.pose.app.chat

internal suspend fun join(model: ChatGraph.TalkViewModel, code: String) =
    model.submitJoin(JoinInput.Code(code))
