package video.pose.app.calls

/**
 * Бюджет видео: кто показывается с видео и кто в большом окне.
 * @property visible uid участников, которым нужно видео.
 * @property big uid участника в большом окне, null, если показывать нечего.
 * @property maxVideo потолок числа видео.
 */
data class VideoBudget(
    val visible: List<Int> = emptyList(),
    val big: Int? = null,
    val maxVideo: Int = MAX_VIDEO,
) {
    /**
     * Only the default for maxVideo; nothing in this class trims visible to that count.
     */
    companion object {
        /** Потолок числа видео по умолчанию. */
        const val MAX_VIDEO = 4
    }
}
