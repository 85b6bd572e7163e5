/*
 * Reduces an optional diagnostic to a token of 1 to 64 lower-case letters, digits or underscores,
 * trying the whole text, then its part before the first colon, then the fallback.
 */
package video.pose.core.interval

/** A bounded lower-case diagnostic token. */
object FailureToken {
    const val MAX_CHARS: Int = 64

    fun valid(value: String): Boolean =
        value.length in 1..MAX_CHARS &&
            value.all { it in 'a'..'z' || it in '0'..'9' || it == '_' }

    fun of(diagnostic: String?, fallback: String): String {
        // Checking the fallback first means every value returned passes valid.
        require(valid(fallback)) { "the fallback is a token" }
        if (diagnostic == null) return fallback
        if (valid(diagnostic)) return diagnostic
        // For "io_error: disk full" the prefix "io_error" is returned; with no colon the prefix is
        // empty, fails valid, and the fallback wins.
        val prefix = diagnostic.substringBefore(':', missingDelimiterValue = "")
        return if (valid(prefix)) prefix else fallback
    }
}
