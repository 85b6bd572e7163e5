package video.pose.app.chat

/** Reschedules a posted card under its existing message id, without
 *  id compaction. */
internal suspend fun rescheduleSchedule(
    messageId: String, schedule: ChatSchedule.Schedule,
    sender: ChatComposer, group: String, generation: Long,
): ChatMeta.Sent =
    sender.sendReschedule(messageId, schedule, false, group, generation)
