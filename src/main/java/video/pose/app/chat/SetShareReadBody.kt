/*
 * Asks the remote to set read sharing; any answer other than a value puts back the previous
 * setting, which may be null.
 */
package video.pose.app.chat

internal suspend fun ChatGraph.setShareReadBody(
    on: Boolean,
    before: Boolean?,
) {
    when (val answer = remote.setShareRead(on)) {
        is ChatAnswer.Value -> shareRead.value = answer.value
        else -> shareRead.value = before
    }
}
