package video.pose.app.control

/** One lane of work. */
enum class Lane {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both.
     */
    LOCAL, BACKEND, RTM, PULL
}
