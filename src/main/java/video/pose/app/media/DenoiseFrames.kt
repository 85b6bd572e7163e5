package video.pose.app.media

/**
 * When process returns false, output holds no result and its contents should not be used.
 */
interface DenoiseFrames {
    /** Denoise one planar-float frame from [input] into [output]. Returns true when [output]
     * holds a result. */
    fun process(input: FloatArray, output: FloatArray): Boolean

    /** Release the denoiser's resources. */
    fun close()
}
