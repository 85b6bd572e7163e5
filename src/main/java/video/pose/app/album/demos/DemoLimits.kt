package video.pose.app.album.demos

/**
 * The server-side bounds, checked on the device as well.
 *
 * Title and label length is counted in Unicode scalar values rather than UTF-16 code
 * units, so an emoji counts once and the limit matches what the user reads as a character.
 */
internal object DemoLimits {

    /** Longest title, in scalar values. */
    const val TITLE_MAX = 40

    /** Longest uploader label, in scalar values. */
    const val LABEL_MAX = 40

    /** Longest origin URL, in UTF-16 code units. */
    const val SOURCE_URL_MAX = 2048

    /** Largest list page. */
    const val PAGE_MAX = 50

    /** Largest body. */
    const val MAX_BODY = 16 * 1024

    /** Whether [text] is a non-empty, well-formed title of at most [TITLE_MAX] scalars. */
    fun validTitle(text: String): Boolean =
        text.isNotEmpty() && scalars(text) in 1..TITLE_MAX && text.wellFormed()

    /** Whether [text] is a well-formed label of 1 to [LABEL_MAX] scalars with no control. */
    fun validLabel(text: String): Boolean =
        scalars(text) in 1..LABEL_MAX && text.wellFormed() && text.none { it.isISOControl() }

    /**
     * Whether [value] is a referrer URL the provenance gate will keep: absent, or an
     * `http`/`https` URL with a host and no userinfo, never credentials in an address.
     * The length is bounded in UTF-16 code units.
     */
    fun validSourceUrl(value: String?): Boolean {
        if (value == null) return true
        // The length is counted in UTF-16 units. An empty string fails, because absence is
        // expressed as null.
        if (value.length !in 1..SOURCE_URL_MAX) return false
        // No surrounding whitespace, no lone surrogate and no control character.
        if (value.trim() != value || !value.wellFormed()) return false
        // isISOControl covers C0, DEL and C1, including tab and newline.
        if (value.any { it.isISOControl() }) return false
        // The prefix match is case-sensitive, so an upper-case scheme is refused.
        val scheme = when {
            value.startsWith("https://") -> "https"
            value.startsWith("http://") -> "http"
            else -> return false
        }
        // The authority runs from after the scheme to the first '/', '?' or '#'. An '@' there
        // means userinfo.
        val authority = value.removePrefix("$scheme://").substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.isEmpty() || '@' in authority) return false
        return true
    }

    /** Length counted in Unicode scalar values. */
    private fun scalars(text: String): Int = text.codePointCount(0, text.length)

    /** Whether every surrogate is paired. */
    private fun String.wellFormed(): Boolean {
        // A high surrogate must be followed directly by a low one, and the pair is skipped. A lone
        // low surrogate or a trailing high one fails.
        var i = 0
        while (i < length) {
            val c = this[i]
            when {
                c.isHighSurrogate() -> {
                    if (i + 1 < length && this[i + 1].isLowSurrogate()) {
                        i += 2
                        continue
                    }
                    return false
                }
                c.isLowSurrogate() -> return false
            }
            i++
        }
        return true
    }
}
