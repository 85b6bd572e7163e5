/*
 * Picks how opening a comment proceeds from two flags, and tests whether a finished draw has no
 * content.
 */
package video.pose.app.ui.album.player.comments

/** 开窗入口分流。 */
internal enum class CommentOpenRoute {
    /** 线程宿主已挂载 → COMPOSER。 */
    COMPOSER,
    /** 预期有线程但宿主未就绪。 */
    NOT_READY,
    /** 其余情况 → legacy 标记。 */
    LEGACY_MARK,
}

/**
 * Mounted wins over expected: both true gives COMPOSER, and both false gives LEGACY_MARK.
 */
internal fun commentOpenRoute(threadsMounted: Boolean, threadsExpected: Boolean): CommentOpenRoute = when {
    threadsMounted -> CommentOpenRoute.COMPOSER
    threadsExpected -> CommentOpenRoute.NOT_READY
    else -> CommentOpenRoute.LEGACY_MARK
}

/** 无笔划、文本空白且无语音时为 true。 */
internal fun drawDoneIsEmpty(strokes: String?, text: String, voice: Boolean): Boolean =
    strokes == null && text.isBlank() && !voice
