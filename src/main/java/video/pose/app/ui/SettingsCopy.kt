package video.pose.app.ui

import video.pose.app.AppGraph

/** Format a number of seconds. */
internal fun secondsLabel(seconds: Int) = t("{n} s", "{n} 秒", "n" to seconds)

/** Format a duration choice in whole minutes when it divides evenly, otherwise in seconds. */
internal fun durationChoiceLabel(seconds: Int): String =
    if (seconds >= 60 && seconds % 60 == 0) {
        // Whole minutes only from 60 upward, so 120 shows as "2 min", while 90 and 30 stay in
        // seconds.
        t("{n} min", "{n} 分钟", "n" to seconds / 60)
    } else {
        secondsLabel(seconds)
    }

/** Name the bilingual keep-screen-on toggle in settings. */
internal val KEEP_SCREEN_ON_LABEL: String get() = t("Keep screen on", "屏幕常亮")

/** Name the bilingual Wi-Fi or charging requirement for uploads and conversion. */
internal val UPLOAD_WIFI_OR_CHARGING_LABEL: String get() =
    t("Upload and convert on Wi-Fi or while charging", "仅在 Wi-Fi 或充电时上传和转码")

/** Explain the bilingual keep-screen-on preference in settings. */
internal val KEEP_SCREEN_ON_CAPTION: String get() =
    t(
        "While Pose Video is open on screen, this phone does not dim or lock by itself. Turn off to let the screen time out.",
        "Pose Video 在前台打开时，本机屏幕不会自动变暗或锁定。关闭后，屏幕会按系统超时息屏。",
    )

/** Describe how many video parts on this phone are waiting to upload. */
internal fun uploadsCopy(entry: AppGraph.EntryView): String {
    // A null count means the state is unknown, which is different from zero waiting.
    val waiting = entry.pendingOriginals ?: return t(
        "Upload status is not known yet.", "上传状态未知。"
    )
    // A missing attention count is treated as none blocked.
    val blocked = entry.attentionOriginals ?: 0L
    // Blocked parts take precedence over the Wi-Fi or charging pause message.
    if (blocked > 0) {
        return t(
            "{attention} video parts on this phone will not upload by themselves. {waiting} more are waiting to upload.",
            "本机有 {attention} 个视频分片无法自动上传，另有 {waiting} 个等待上传。",
            "attention" to blocked,
            "waiting" to waiting,
        )
    }
    return when {
        // The pause is mentioned only when something is actually waiting.
        waiting > 0 && entry.originalsPaused -> t(
            "{waiting} video parts are waiting for Wi-Fi or charging.",
            "有 {waiting} 个视频分片等待 Wi-Fi 或充电。",
            "waiting" to waiting,
        )
        waiting > 0 -> t(
            "{waiting} video parts are waiting to upload.",
            "有 {waiting} 个视频分片等待上传。",
            "waiting" to waiting,
        )
        else -> t("Nothing is waiting to upload.", "没有等待上传的内容。")
    }
}
