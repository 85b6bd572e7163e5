package video.pose.app.album

import android.graphics.Matrix
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation

/**
 * Media3 matrix transformation turning each frame by [angle].
 *
 * The matrix is rebuilt on every [configure] and published [Volatile] so that
 * readers on other threads see the latest one.
 */
internal class AngleTransformation(private val angle: Int) : MatrixTransformation {
    @Volatile private var matrix = Matrix()

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        matrix = Matrix().apply { setValues(FrameEffects.angleMatrix(inputWidth, inputHeight, angle)) }
        // The output size stays the input size whatever the angle.
        return Size(inputWidth, inputHeight)
    }

    /**
     * Same matrix for every timestamp; only a new configure changes it.
     */
    override fun getMatrix(presentationTimeUs: Long): Matrix = matrix
}
