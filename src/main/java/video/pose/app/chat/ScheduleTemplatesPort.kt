package video.pose.app.chat

/** Port over the paired schedule-template store. */
interface ScheduleTemplatesPort {
    /** One store page relative to [after]. */
    suspend fun pull(after: Long): ScheduleTemplates.Page?

    /** Push pending ops; results are reported per op. */
    suspend fun push(ops: List<ScheduleTemplates.Op>): List<ScheduleTemplates.OpResult>?
}
