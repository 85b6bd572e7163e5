/*
 * Exception whose message is the name of its refusal kind.
 */
package video.pose.app.album

class LifecycleRefused(val kind: Kind) : Exception(kind.name) {
    enum class Kind { LEFT_TO_EXPIRE, UNSETTLED, INVALID }
}
