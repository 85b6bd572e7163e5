/*
 * Wraps a media3 scale transformation with horizontal scale -1, so each frame is flipped left to
 * right; matrix and output-size calls are forwarded unchanged.
 */
package video.pose.app.album

import android.graphics.Matrix
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.ScaleAndRotateTransformation

internal class BurnedMirror : MatrixTransformation {
        private val transform: ScaleAndRotateTransformation =
            ScaleAndRotateTransformation.Builder().setScale(-1f, 1f).build()

        override fun getMatrix(presentationTimeUs: Long): Matrix = transform.getMatrix(presentationTimeUs)
        override fun configure(inputWidth: Int, inputHeight: Int): Size = transform.configure(inputWidth, inputHeight)
    }
