package video.pose.app.album.imports

/**
 * Размер буфера под сэмпл: начальный размер и решение, влезает ли очередной сэмпл.
 */
object ImportSampleBuffer {
    /** 1 МиБ — размер по умолчанию. */
    const val DEFAULT_BYTES = 1 shl 20

    /** null / <=0 — берём дефолт. */
    fun initialBytes(maxInputSize: Int?) = maxInputSize?.takeIf { it > 0 } ?: DEFAULT_BYTES

    enum class Decision { FITS, GROW, TOO_LARGE }

    /** Сэмпл больше 16 МиБ — слишком большой; больше текущей ёмкости — буфер надо растить. */
    fun decide(size: Int, capacity: Int) =
        when {
            // Checked first, so a sample over 16 MiB is refused instead of growing the buffer,
            // whatever the capacity.
            size > 16 shl 20 -> Decision.TOO_LARGE
            size > capacity -> Decision.GROW
            else -> Decision.FITS
        }
}
