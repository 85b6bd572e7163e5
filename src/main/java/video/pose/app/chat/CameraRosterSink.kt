package video.pose.app.chat

/** Receives membership and group-state reads for the camera roster. */
interface CameraRosterSink {
    /** A membership read answered [groups]. */
    suspend fun membershipsAnswer(groups: Set<String>, ticket: Long)

    /** A group-state read answered [state]. */
    suspend fun groupAnswer(state: ChatGroupState, ticket: Long)

    /** Re-read epoch: a read's reply is applied only if the ticket it was issued under is still current. */
    fun ticket(): Long
}
