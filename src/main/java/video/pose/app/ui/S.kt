/*
 * Holds an English and a Chinese string with format arguments and resolves them when read.
 * Equality compares the arguments by content, because arrays otherwise compare by identity.
 */
package video.pose.app.ui

class S(
    val en: String,
    val zh: String,
    vararg val args: Pair<String, Any>,
) {
    val text: String
        get() = t(en, zh, *args)

    fun textIn(lang: String): String = tIn(lang, en, zh, *args)

    override fun equals(other: Any?) =
        other is S && other.en == en && other.zh == zh && other.args.contentEquals(args)

    override fun hashCode() = 31 * (31 * en.hashCode() + zh.hashCode()) + args.contentHashCode()

    override fun toString() = text
}
