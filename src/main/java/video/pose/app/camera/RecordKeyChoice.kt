package video.pose.app.camera

/** The configurable start/stop keys; survives unknown persisted values by
 *  falling back to the default volume-up. */
enum class RecordKeyChoice(val key: String) {
    OFF("off"),
    VOLUME_UP("volumeUp"),
    VOLUME_UP_DOUBLE("volumeUpDouble");

    companion object {
        /**
         * Null or unrecognised saved values map to VOLUME_UP, never OFF.
         */
        fun of(saved: String?): RecordKeyChoice =
            entries.firstOrNull { it.key == saved } ?: VOLUME_UP
    }
}
