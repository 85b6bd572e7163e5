/*
 * Record modes tied to stored string keys, with a lookup from a key back to its mode.
 */
package video.pose.app.ui.home

/**
 * 录制模式及其持久化键：本机 / 多机。
 */
enum class RecordMode(val key: String) {
    LOCAL("local"),
    MULTI("multi");

    companion object {
        /** 按键取回模式；找不到 → null。 */
        fun of(key: String?): RecordMode? = entries.firstOrNull { it.key == key }
    }
}
