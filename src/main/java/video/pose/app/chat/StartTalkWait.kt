package video.pose.app.chat

/** starts talking through the model and waits for it to finish. */
internal suspend fun startTalkWait(model: ChatGraph.TalkViewModel) = model.startTalkNow()
