package video.pose.app.ui.calls

import video.pose.app.ui.t

data class CallStatus(val kind: CallStatusKind) {
    /**
     * Only STUCK counts as bad; reconnecting and slow networks do not.
     */
    val bad: Boolean get() = kind == CallStatusKind.STUCK
    fun text(): String = when (kind) {
        CallStatusKind.RECONNECTING -> t("Reconnecting…", "重新连接中…")
        CallStatusKind.STUCK -> t("Still trying to connect", "仍在尝试连接")
        CallStatusKind.SLOW -> t("🐢 Slow network · audio first", "🐢 网络较慢 · 音频优先")
    }
}
