package video.pose.app.calls

/* In-call state read by every call surface. */
data class CallRoster(
    val generation: Long,
    val callId: String = "",
    val title: String = "",
    val people: List<Person> = emptyList(),
    val videoEnabled: Boolean = false,
    val screenEnabled: Boolean = false,
    val screenUid: Int? = null,
    val screenOwnerUid: Int? = null,
    val micOn: Boolean = false,
    /* A recording is running. */
    val recording: Boolean = false,
    /* Whether this participant wants the call recorded. */
    val recordingDesired: Boolean = false,
    /* The detailed recording phase behind the two booleans. */
    val recordingState: String = "off",
    /* A "still here?" prompt is waiting for the user's answer. */
    val aloneAsking: Boolean = false,
    /* Whether the viewer can invite people to this call. */
    val canInvite: Boolean = false,
    /* The call surface presenting right now, or null when nothing is. */
    val presentKey: String? = null,
    /* Counter for requests to bring the call surface back to front. */
    val returnToAppSeq: Long = 0L,
    val appVideoVisible: Boolean = false,
    val minimized: Boolean = false,
    /* The camera strip is folded to a thumbnail-sized cluster. */
    val camerasCollapsed: Boolean = false,
    val cameraCorner: String = "BOTTOM_END",
    /* Data saver for the video this call sends and receives. */
    val dataSaver: Boolean = false,
) {
    /**
     * Mic and cam have no defaults, so every entry must state both. Self defaults to false and
     * needs setting only on this participant's own entry. Uid has the same Int type as screenUid
     * and screenOwnerUid.
     */
    data class Person(
        val uid: Int,
        val name: String,
        val mic: Boolean,
        val cam: Boolean,
        val self: Boolean = false,
    )
}
