/*
 * Crops a field rectangle to a stream's aspect ratio around its centre, for camera metering.
 */
@file:JvmName("Camera2BackendKt")

package video.pose.app.media

import android.graphics.Rect

/**
 * The largest rect with the stream's aspect ([width] x [height]) centred in [field].
 * A zero or negative size (no stream yet) passes [field] through, so a camera that is not
 * running meters on the full field.
 */
fun meteringField(field: Rect, width: Int, height: Int): Rect {
    if (width <= 0 || height <= 0) return Rect(field)
    // Long math keeps the product from overflowing; a 4000x3000 field and 1920x1080 stream give w
    // = min(4000, 5333) = 4000 and h = min(3000, 2250) = 2250.
    val w = minOf(field.width(), (field.height().toLong() * width / height).toInt())
    val h = minOf(field.height(), (field.width().toLong() * height / width).toInt())
    return Rect(
        field.centerX() - w / 2,
        field.centerY() - h / 2,
        field.centerX() + (w + 1) / 2,
        field.centerY() + (h + 1) / 2,
    )
}
