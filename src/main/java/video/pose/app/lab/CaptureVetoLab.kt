package video.pose.app.lab

/**
 * The capture veto lab command: `status` names the first live capture stream, `veto` also
 * retracts its timing through the recorder.
 */
object CaptureVetoLab {
    // Highest capture token probed for a live stream.
    const val MAX_TOKEN = 100_000L

    /** Picks the lowest token in 1..[MAX_TOKEN] for which [streamOf] names a stream. */
    fun handle(cmd: String, streamOf: (Long) -> String?, retract: (Long) -> Unit): String {
        if (cmd != "status" && cmd != "veto") {
            return "veto cmd=$cmd result=refused reason=unknown_cmd stream=none token=none"
        }
        // Tokens are probed in ascending order and probing stops at the first hit, so a miss costs
        // 100,000 calls to streamOf.
        val live =
            (1..MAX_TOKEN).firstNotNullOfOrNull { token -> streamOf(token)?.let { token to it } }
                ?: return "veto cmd=$cmd result=refused reason=no_live_stream stream=none token=none"
        // Only veto calls retract; status never changes the recorder.
        if (cmd == "veto") retract(live.first)
        val note = if (cmd == "veto")
            " (the recorder was told; its invalidation row and the PoseStreamVeto lines follow)"
        else
            ""
        return "veto cmd=$cmd result=ok stream=${live.second} token=${live.first}$note"
    }
}
