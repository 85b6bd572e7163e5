package video.pose.app.album.demos

/** The state of this device's copy of a demo, stored in `demo_copies_v1.status` as [key]. */
enum class DemoCopyStatus(val key: String) {
    NONE("none"),
    DOWNLOADING("downloading"),
    OFFLINE("offline"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
    ;

    companion object {
        /** An unknown stored value reads as [NONE]. */
        fun of(key: String): DemoCopyStatus = entries.firstOrNull { it.key == key } ?: NONE
    }
}
