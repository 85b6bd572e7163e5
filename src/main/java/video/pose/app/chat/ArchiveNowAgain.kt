/*
 * calls archiveNow on the model, passing null and false.
 */
package video.pose.app.chat

private suspend fun archiveNowAgain(model: ChatGraph.TalkViewModel) = model.archiveNow(null, false)
