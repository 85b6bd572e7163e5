package video.pose.app.calls

object CameraRules {

    /** Disabled while unavailable or starting, and while sharing on a phone. */
    fun enabled(camera: CameraState, sharing: Boolean, isPhone: Boolean): Boolean =
        camera != CameraState.UNAVAILABLE && camera != CameraState.STARTING && !(sharing && isPhone)

    /**
     * UNAVAILABLE gets no banner; its tap yields TOAST instead.
     */
    fun banner(camera: CameraState): CameraBanner? =
        when (camera) {
            CameraState.DENIED -> CameraBanner.PERMISSION
            else -> null
        }

    /**
     * The when has no else branch, so each new CameraState needs a tap here.
     */
    fun tap(camera: CameraState): Tap =
        when (camera) {
            CameraState.OFF -> Tap.TURN_ON
            CameraState.ON -> Tap.TURN_OFF
            CameraState.DENIED -> Tap.PERMISSION
            CameraState.UNAVAILABLE -> Tap.TOAST
            CameraState.STARTING -> Tap.NONE
        }

    /** Only an unavailable camera stays so after a restore; everything else comes back off. */
    fun restored(saved: CameraState): CameraState =
        when (saved) {
            CameraState.UNAVAILABLE -> CameraState.UNAVAILABLE
            else -> CameraState.OFF
        }

    enum class Tap { TURN_ON, TURN_OFF, PERMISSION, TOAST, NONE }
}
