package video.pose.app.chat

// Cancels the schedule of a message by routing through the reschedule path with the flag set.
suspend fun cancelSchedule(
    sender: ChatComposer,
    group: String,
    generation: Long,
    messageId: String,
    schedule: ChatSchedule.Schedule,
): ChatMeta.Sent = sender.sendReschedule(messageId, schedule, true, group, generation)
