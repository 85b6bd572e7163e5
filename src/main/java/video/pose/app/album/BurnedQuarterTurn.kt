/*
 * Wraps a media3 transformation that rotates by the given degrees and forwards matrix and
 * output-size calls to it, so configure returns the size of the rotated frame.
 */
package video.pose.app.album

import android.graphics.Matrix
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.ScaleAndRotateTransformation

internal class BurnedQuarterTurn(degrees: Int) : MatrixTransformation {
        private val transform: ScaleAndRotateTransformation =
            ScaleAndRotateTransformation.Builder().setRotationDegrees(degrees.toFloat()).build()

        override fun getMatrix(presentationTimeUs: Long): Matrix = transform.getMatrix(presentationTimeUs)
        override fun configure(inputWidth: Int, inputHeight: Int): Size = transform.configure(inputWidth, inputHeight)
    }
