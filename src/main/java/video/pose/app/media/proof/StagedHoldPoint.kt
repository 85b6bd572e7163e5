package video.pose.app.media.proof

/** A point at which a staged hold can be placed, named by its command argument. */
enum class StagedHoldPoint(val arg: String) {
    BEFORE_WRITE("before_write"),
    AFTER_DURABLE_WRITE("after_durable_write");

    companion object {
        /**
         * The argument is trimmed and lowercased, so " Before_Write " matches BEFORE_WRITE;
         * anything else throws, listing the accepted args.
         */
        fun parse(arg: String): StagedHoldPoint =
            entries.firstOrNull { it.arg == arg.trim().lowercase() }
                ?: throw IllegalArgumentException(
                    "stagedHold '$arg' is not ${entries.joinToString("|") { it.arg }}"
                )
    }
}
