package video.pose.app.target

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import video.pose.core.target.SampleFrame
import video.pose.core.target.TargetAppearance
import video.pose.core.target.TargetProfile
import java.io.File

/**
 * Decodes a saved target's image ([TargetSettings.SavedTarget.imagePath]) into the
 * [TargetAppearance] the analysis needs.
 *
 * The image is downsampled to at most [MAX_SIDE] while it is decoded, not after.
 */
object TargetReferences {
    /** Longest side a reference image is decoded at. */
    const val MAX_SIDE: Int = 1024

    /** A decoded bitmap viewed as the frame the analysis reads. */
    fun frame(bitmap: Bitmap): SampleFrame {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return SampleFrame.fromArgb(pixels, bitmap.width, bitmap.height)
    }

    /** The appearance of [bitmap] within [profile]'s person, upper and lower boxes. */
    fun appearance(bitmap: Bitmap, profile: TargetProfile): TargetAppearance =
        TargetAppearance.of(
            frame(bitmap),
            profile.personBox, profile.upperBox, profile.lowerBox,
        )

    /**
     * Null when the file is missing or can't be decoded.
     */
    fun appearance(target: TargetSettings.SavedTarget): TargetAppearance? {
        if (!File(target.imagePath).isFile) return null
        // Reads only the header, so a file that isn't a decodable image is rejected without
        // allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(target.imagePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample until the longest side fits: 4000×3000 needs sample 4 and decodes at
        // 1000×750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(
            target.imagePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        // frame() copies the pixels out with getPixels, so the bitmap is recycled once the
        // appearance is built, even when building it throws.
        return try {
            appearance(bitmap, target.profile)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Every reference that could be read, under its key; unreadable ones are left out.
     * Throws when targets were given but none of them could be read.
     */
    fun appearances(targets: Map<String, TargetSettings.SavedTarget>): Map<String, TargetAppearance> {
        val read = targets.mapNotNull { (cameraId, target) -> appearance(target)?.let { cameraId to it } }.toMap()
        if (read.isEmpty() && targets.isNotEmpty()) throw IllegalStateException("target_image_unreadable")
        return read
    }
}
