package video.pose.app.media

/** Callbacks from one [EncoderSurfaceHost.attachEncoderSurface]. */
interface EncoderSurfaceListener {
    /** The camera is now feeding the Surface at [width]×[height]; [rotationDegrees] is the
     *  rotation of the delivered frames. */
    fun onEncoderSurfaceReady(width: Int, height: Int, rotationDegrees: Int)

    /** The attach could not be satisfied; [reason] describes why. */
    fun onEncoderSurfaceError(reason: String)
}
