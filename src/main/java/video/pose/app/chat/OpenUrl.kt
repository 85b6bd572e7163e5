package video.pose.app.chat

/** Opens the given URL externally. */
fun openUrl(model: ChatGraph.TalkViewModel, url: String) = model.openExternal(url)
