package video.pose.app.ui.talk

/**
 * A conversation identified by the local [self], the selected [group] and that group's
 * [generation]; no group selected gives a null [group] and generation 0.
 */
data class ConversationKey(
    val self: String,
    val group: String?,
    val generation: Long,
) {
    /** Derives the key from the selected group of a [TalkModel]. */
    companion object {
        fun of(model: TalkModel): ConversationKey {
            // If several groups are marked selected, the first wins; with none, group is null and
            // generation is 0.
            val selected = model.groups.firstOrNull { it.selected }
            return ConversationKey(
                self = model.selfId,
                group = selected?.id,
                generation = selected?.generation ?: 0L,
            )
        }
    }
}
