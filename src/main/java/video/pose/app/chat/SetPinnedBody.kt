/*
 * Pins or unpins a message through the given composer and returns its sent result.
 */
package video.pose.app.chat

internal suspend fun ChatGraph.setPinnedBody(
    messageId: String,
    on: Boolean,
    sender: ChatComposer,
    group: String,
    generation: Long,
): ChatMeta.Sent = sender.sendPin(messageId, on, group, generation)
