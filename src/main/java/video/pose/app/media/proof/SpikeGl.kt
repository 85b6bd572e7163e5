package video.pose.app.media.proof

import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * The GL operations the spike needs, behind an interface: a producer camera surface,
 * consumer outputs over caller-supplied SurfaceTextures, presenting, copying and consuming frames.
 */
interface SpikeGl {
    /** Opaque handles. */
    class Camera(val surface: Surface, val width: Int, val height: Int, val handle: Any?)
    /**
     * Holds only an opaque handle; the SurfaceTexture stays with the caller and is passed again to
     * destroyOutput.
     */
    class Output(val handle: Any?)

    /** Creates the producer camera of the given size; [onFrameAvailable] is called for new frames. */
    fun createCamera(width: Int, height: Int, onFrameAvailable: () -> Unit): Camera
    /** Starts the producer input. */
    fun startInput()
    /** Release the producer. */
    fun releaseCamera(camera: Camera)

    /** One consumer output over the given SurfaceTexture. */
    fun createOutput(texture: SurfaceTexture): Output
    fun startOutput()
    fun destroyOutput(output: Output?, texture: SurfaceTexture)

    /** Presents a slot on [output] with the given rotation; returns whether presenting succeeded. */
    fun present(output: Output, slot: Int, rotationDegrees: Int): Boolean
    /** Copies the current camera frame into the given slot. */
    fun copy(camera: Camera, slot: Int)
    /**
     * Takes no slot, unlike copy.
     */
    fun consume(camera: Camera)

    /** Resource counts by name. */
    fun resources(): Map<String, Int>
}
