package video.pose.app.media.proof

/** The spike's mode: the mode selected for the next boot and the mode currently bound. */
internal class ViewfinderSpikeMode(
    val nextSelected: Boolean,
    val boundMode: String,
) {
    /** True only while the host-input mode is bound. */
    val experimentBound: Boolean get() = boundMode == "host_input"

    /**
     * Output visibility and probes both follow experimentBound, so they are on only while
     * "host_input" is bound.
     */
    val outputVisible: Boolean get() = experimentBound

    val probesAllowed: Boolean get() = experimentBound

    /**
     * Allowed only under "provider"; any other boundMode disallows all three flags.
     */
    val viewfinderCommandAllowed: Boolean get() = boundMode == "provider"

    fun toMap(): Map<String, Any?> =
        mapOf(
            "nextSelected" to nextSelected,
            "boundMode" to boundMode,
            "experimentBound" to experimentBound,
        )
}
