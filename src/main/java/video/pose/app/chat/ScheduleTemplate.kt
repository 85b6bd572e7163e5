package video.pose.app.chat

/** A saved schedule: identity plus its blocks. [revision]/[deleted] are the
 *  paired store's merge metadata. */
data class ScheduleTemplate(
    val id: String,
    val name: String,
    val activities: List<ChatSchedule.Activity>,
    val revision: Long = 0,
    val deleted: Boolean = false,
) {
    /**
     * Recomputed from the activities on every read, so it never goes stale.
     */
    val totals: ScheduleMath.Totals get() = ScheduleMath.totals(activities)
    val builtin: Boolean get() = id == "builtin:progression"
}
