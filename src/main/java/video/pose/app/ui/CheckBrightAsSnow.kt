package video.pose.app.ui

import android.graphics.Bitmap

import video.pose.app.target.TargetReferences
import video.pose.core.target.NormalizedBox
import video.pose.core.target.TargetAppearance

// Best-effort probe for a near-uniformly-bright reference image. Builds a
// single-frame reference and asks it directly; any failure counts as false.
internal fun checkBrightAsSnow(
    image: Bitmap,
    person: NormalizedBox,
    upper: NormalizedBox,
    lower: NormalizedBox,
): Boolean = try {
    TargetAppearance.of(TargetReferences.frame(image), person, upper, lower).brightAsSnow()
} catch (error: Throwable) {
    // Throwable is caught, so errors such as out-of-memory also read as false.
    false
}
