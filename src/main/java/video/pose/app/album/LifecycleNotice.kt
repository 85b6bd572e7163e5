/*
 * Carries a notice kind, one of three outcomes, with its count.
 */
package video.pose.app.album

data class LifecycleNotice(val kind: Kind, val count: Int) {
    enum class Kind { LEFT_TO_EXPIRE, UNSETTLED, FAILED }
}
