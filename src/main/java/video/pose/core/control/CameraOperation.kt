package video.pose.core.control

/** Camera operations, by direction and whether they carry control. */
enum class CameraOperation(val outbound: Boolean, val control: Boolean) {
    /**
     * Each direction has a control operation and a preview operation, and only the control
     * operations carry control.
     */
    SEND_CONTROL(outbound = true, control = true),
    SEND_PREVIEW(outbound = true, control = false),
    ACCEPT_CONTROL(outbound = false, control = true),
    ACCEPT_PREVIEW(outbound = false, control = false),
}
