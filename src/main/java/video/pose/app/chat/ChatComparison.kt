/*
 * Validates JSON text with a hand-written recursive scanner before the library parses it. The
 * nested helpers share one cursor i: ws skips whitespace, stringToken consumes a quoted string,
 * and value walks one value, recursing into objects and arrays. Violations throw, mostly through
 * require. The whole text must be consumed before the second, real parse.
 */
package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses [raw] as a JSON object after a strict pre-scan: bounded size and nesting,
 * no duplicate keys, integers only and within the safe double range.
 */
fun strictChatObject(raw: String, maxBytes: Int): JsonObject {
    require(raw.isNotEmpty() && raw.length <= maxBytes && ChatEnvelope.isWellFormedUtf16(raw))
    // Each UTF-16 unit encodes to at least one byte, so the length check above is a cheap early
    // rejection.
    require(raw.encodeToByteArray().size <= maxBytes)
    var i = 0
    fun ws() { while (i < raw.length && raw[i] in " \r\n\t") i++ }
    fun stringToken(): String {
        require(i < raw.length && raw[i] == '"')
        val start = i++
        var escaped = false
        var done = false
        while (i < raw.length) {
            val c = raw[i++]
            // A backslash skips the next character, so an escaped quote does not end the token.
            if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') { done = true; break }
        }
        require(done)
        // Decoding the token through the library unescapes it; the result is rechecked because
        // escapes can form lone surrogates.
        val element = Json.parseToJsonElement(raw.substring(start, i)).jsonPrimitive
        require(element.isString)
        require(ChatEnvelope.isWellFormedUtf16(element.content))
        return element.content
    }
    fun value(depth: Int) {
        require(depth <= 32)
        ws()
        require(i < raw.length)
        when (raw[i]) {
            '{' -> {
                i++
                ws()
                val names = HashSet<String>()
                if (i < raw.length && raw[i] == '}') { i++; return }
                while (true) {
                    ws()
                    require(names.add(stringToken()))
                    ws()
                    require(i < raw.length && raw[i++] == ':')
                    value(depth + 1)
                    ws()
                    require(i < raw.length)
                    // Only a comma or brace may follow a member; a trailing comma fails in
                    // stringToken.
                    when (raw[i++]) { ',' -> Unit; '}' -> return; else -> throw IllegalArgumentException("Failed requirement.") }
                }
            }
            '[' -> {
                i++
                ws()
                if (i < raw.length && raw[i] == ']') { i++; return }
                while (true) { value(depth + 1); ws(); require(i < raw.length); when (raw[i++]) { ',' -> Unit; ']' -> return; else -> throw IllegalArgumentException("Failed requirement.") } }
            }
            '"' -> stringToken()
            else -> {
                val start = i
                // A bare token ends at a delimiter, so "1.5" fails the pattern and fractions and
                // exponents are refused.
                while (i < raw.length && raw[i] !in ",]} \r\n\t") i++
                require(i > start)
                val token = raw.substring(start, i)
                require(Regex("null|true|false|-?(?:0|[1-9][0-9]*)").matches(token))
                // "-0" passes the pattern but is refused; digits too long for a Long fail
                // toLongOrNull.
                if (token.first() == '-' || token.first() in '0'..'9') { require(token != "-0"); val n = checkNotNull(token.toLongOrNull()) { "chat.integer" }; require(n in -9007199254740991L until 9007199254740992L) }
            }
        }
    }
    value(0); ws()
    require(i == raw.length)
    // A scalar or array root passes the scan but fails here.
    return checkNotNull(Json.parseToJsonElement(raw) as? JsonObject) { "chat.object" }
}
