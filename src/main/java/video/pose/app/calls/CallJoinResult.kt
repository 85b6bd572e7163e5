package video.pose.app.calls

/** Outcome of joining a call. */
sealed interface CallJoinResult {
    /**
     * Joined holds only the generation that was joined.
     */
    data class Joined(val generation: Long) : CallJoinResult
    data class Refused(val admission: CallAdmission.Refused) : CallJoinResult
}
