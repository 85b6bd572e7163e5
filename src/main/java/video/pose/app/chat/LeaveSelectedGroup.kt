package video.pose.app.chat

/** ゲートを通さずに group を離脱する。 */
internal suspend fun leaveSelectedGroup(model: ChatGraph.TalkViewModel, group: String) =
    model.leave(group)
