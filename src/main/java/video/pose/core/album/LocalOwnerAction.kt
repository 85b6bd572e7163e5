package video.pose.core.album

/**
 * A deliberate owner action performed on the local phone.
 */
class LocalOwnerAction private constructor() {
    companion object {
        /**
         * This is the only way to get an action, and each call returns a new one.
         */
        fun pressedOnThisPhone(): LocalOwnerAction = LocalOwnerAction()
    }
}
