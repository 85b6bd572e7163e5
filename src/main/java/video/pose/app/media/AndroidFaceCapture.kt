package video.pose.app.media

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.Surface
import java.io.File
import video.pose.app.album.VoiceoverJournal

/**
 * Stand-in for the device-bound face capture (camera2, GL and the AVC encoder writing the face
 * track). No served library records the face camera into the face file, so this driver only
 * reports a failed start: the voiceover keeps its voice and gets no face track. The camera lookup
 * is real.
 */
internal class AndroidFaceCapture(
    private val context: Context,
    private val config: FaceCaptureFactory.Config,
    private val preview: Surface?,
    private val file: File,
    private val clock: () -> Long,
    private val journal: VoiceoverJournal,
    private val mode: () -> String,
    private val capacity: (Long) -> Boolean,
    private val lensChanged: (String) -> Unit,
) : FaceTrackRecorder.Driver {
    override fun start(failed: () -> Unit) = failed()

    override fun switchLens(): Boolean = false

    override fun zoom(ratio: Float) = Unit

    override fun stop(closed: (Boolean) -> Unit) = closed(true)

    companion object {
        /** The first camera of [facing] (a `CameraCharacteristics.LENS_FACING_*`), or null. */
        fun camera(context: Context, facing: Int): String? {
            val manager = context.getSystemService(CameraManager::class.java) ?: return null
            return manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
            }
        }
    }
}
