/*
 * Encodes an image file as a small JPEG. It reads the bounds only, decodes with a power-of-two
 * sample size, scales the long edge down to 320 px, then tries falling qualities until the bytes
 * fit 64 KiB. It returns null if decoding fails, compression fails, or no quality fits.
 */
package video.pose.app.album

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/** 压一份 JPEG poster — ~320 px 长边、≤64 KiB；做不到则返回 null。 */
object RunPosterImages {
    fun encode(file: File): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until the decoded long edge is at most 640 px; a 4000 px edge gives
        // 8, decoding at 500 px.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 640) sample *= 2
        val decoded =
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
        var bitmap = decoded
        try {
            val scale = 320f / max(bitmap.width, bitmap.height).toFloat()
            if (scale < 1f) {
                val target =
                    Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt().coerceAtLeast(1),
                        (bitmap.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                // Only a new instance replaces the bitmap, so the finally block never recycles the
                // same one twice.
                if (target !== bitmap) bitmap = target
            }
            for (quality in listOf(78, 58, 38)) {
                val out =
                    ByteArrayOutputStream().use { stream ->
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) return@use null
                        stream.toByteArray().takeIf { it.size <= 65536 }
                    }
                if (out != null) return out
            }
            return null
        } finally {
            // Runs on every exit, freeing the scaled copy and the decoded bitmap.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }
}
