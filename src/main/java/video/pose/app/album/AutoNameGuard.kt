/*
 * Flags generated titles that are remarks rather than names, and hides one only when the system
 * auto-namer supplied it. A lowercased title counts as a remark if nothing remains after stripping
 * punctuation, symbols and whitespace, if an ASCII phrase appears as a whole word, or if any
 * other-script phrase appears as a substring.
 */
package video.pose.app.album

/** Detects auto-generated titles that are a remark (refusal, placeholder, error) rather than a real name. */
object AutoNameGuard {

    const val SYSTEM_TITLE_DEVICE: String = "system:auto-name"

    fun isRemark(title: String): Boolean {
        val t = title.lowercase()
        if (t.replace(PUNCT, "").isEmpty()) return true
        if (REMARK.containsMatchIn(t)) return true
        return OTHER_REMARKS.any { t.contains(it) }
    }

    /**
     * A remark whose author is anyone other than the system auto-namer stays visible.
     */
    fun hidden(title: String, by: String?): Boolean = by == SYSTEM_TITLE_DEVICE && isRemark(title)

    private val ASCII_REMARKS = listOf(

        "insufficient", "transcript", "transcripts", "transcription",
        "n/a", "untitled", "unnamed", "unknown", "placeholder",

        "sorry", "apologies",
        "unable", "cannot", "can't", "not enough",
        "no content", "no speech", "no audio",
        "no coaching", "non-coaching", "not coaching", "coaching content",
        "no name", "no title", "empty", "inaudible",

        "error", "null", "undefined",
        "none",
        "as an ai",
    )
    private val OTHER_REMARKS = listOf(

        "转写", "转录", "文字稿", "字幕",            // transcript
        "无法", "無法", "不足", "不够", "没有内容", "无内容",
        "非教学", "非教學", "未命名", "无标题", "無標題",
        "暂无", "未知", "抱歉", "对不起",
        "错误", "失败", "无语音", "信息不足",
        "文字起こし", "不十分",                            // ja: transcript / insufficient
        "불충분",                                          // ko: insufficient
    )

    /**
     * Word edges are the string ends or a non-alphanumeric character, so "none." matches but
     * "nonetheless" does not; escaping keeps "n/a" literal.
     */
    private val REMARK = Regex(
        "(?:^|[^a-z0-9])(?:" + ASCII_REMARKS.joinToString("|") { Regex.escape(it) } + ")(?=$|[^a-z0-9])"
    )

    private val PUNCT = Regex("[\\p{P}\\p{S}\\s]")
}
