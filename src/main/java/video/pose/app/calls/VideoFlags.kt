package video.pose.app.calls

/** Разрешения на видео и демонстрацию в звонке. */
data class VideoFlags(
    /** CALL_VIDEO: можно звонить с видео. */
    val video: Boolean = false,
    /** CALL_SCREEN: можно делиться демонстрацией. */
    val screen: Boolean = false,
) {
    companion object {
        const val VIDEO = "CALL_VIDEO"
        const val SCREEN = "CALL_SCREEN"

        /**
         * A missing key, zero or negative limit means no permission, e.g. only CALL_VIDEO=1 gives
         * video=true, screen=false.
         */
        fun of(limits: Map<String, Long>) =
            VideoFlags(
                video = (limits[VIDEO] ?: 0L) > 0L,
                screen = (limits[SCREEN] ?: 0L) > 0L,
            )
    }
}
