package video.pose.app.album

/**
 * A normalized crop rectangle in **thousandths** of the source frame (0–1000). Integer fractions of
 * 1000 — not floating point — so equality is exact. [WHOLE] means "no crop".
 */
data class CropRect(
    val leftK: Int, val topK: Int, val widthK: Int, val heightK: Int,
) {
    /**
     * A rect past the frame edge throws; e.g. leftK 900 plus widthK 200 reaches 1100.
     */
    init {
        require(leftK >= 0 && topK >= 0 && widthK >= MIN_K && heightK >= MIN_K &&
            leftK + widthK <= FULL_K && topK + heightK <= FULL_K) { "crop" }
    }

    val isWhole: Boolean
        get() = leftK == 0 && topK == 0 && widthK == FULL_K && heightK == FULL_K

    companion object {
        const val FULL_K = 1000
        const val MIN_K = 200 // keep at least 20% on each axis
        /**
         * Built through init, so it must pass the same bounds check.
         */
        val WHOLE = CropRect(0, 0, FULL_K, FULL_K)
    }
}
