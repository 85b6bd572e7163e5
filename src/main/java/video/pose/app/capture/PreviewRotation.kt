package video.pose.app.capture

import android.graphics.Bitmap
import android.graphics.Matrix

/** Normalizes any angle in degrees into the range 0..359. */
internal fun previewRotation(degrees: Int): Int =
    ((degrees % 360) + 360) % 360

/** Returns [bitmap] rotated by [degrees], or the same bitmap when no turn is needed. */
internal fun rotatePreviewBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
    // -90 becomes 270 and 360 becomes 0, so whole turns skip the bitmap copy below.
    val turn = previewRotation(degrees)
    if (turn == 0) return bitmap
    val matrix = Matrix().apply { postRotate(turn.toFloat()) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
}
