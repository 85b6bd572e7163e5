package video.pose.app.chat

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class HttpChat : ChatRemote {

    /** Reads the memberships listed in a refusal body; null when they are missing or unreadable. */
    private fun refusalMemberships(bytes: ByteArray): List<ChatMembership>? =
        try {
            // Any failure, including a membership entry that is not an object, yields null rather
            // than an exception.
            val details = body(bytes)["details"] as? JsonObject ?: return null
            (details["memberships"] as? JsonArray)?.map { entry ->
                val object_ = entry as? JsonObject
                    ?: throw IllegalArgumentException("membership")
                membership(object_)
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * Decodes push results in request order, checking each result id against its message.
     */
    private fun pushResults(root: JsonObject, messages: List<ChatPushMessage>): List<ChatPushResult> {
        val results = array(root, "results")
        require(results.size == messages.size) { "results" }
        return results.mapIndexed { index, element ->
            val object_ = element as? JsonObject ?: throw IllegalArgumentException("result")
            val id = string(object_, "id")
            // Results must match messages one for one and in the same order, so they pair by
            // index.
            require(id == messages[index].id) { "order" }
            when {
                "error" in object_.keys -> ChatPushResult(id, null, error = string(object_, "error"))
                (object_["purged"] as? JsonPrimitive)?.booleanOrNull == true ->
                    ChatPushResult(id, null, purged = true)
                (object_["duplicate"] as? JsonPrimitive)?.booleanOrNull == true ->
                    ChatPushResult(id, count(object_, "seq"), true)
                else -> ChatPushResult(id, count(object_, "seq"))
            }
        }
    }

    private fun originalFeedPage(bytes: ByteArray): ChatFeedPage {
        require(bytes.size <= 327_680)
        val root = originalRoot(bytes)
        return feedPage(root.first, root.second)
    }

    /**
     * Decodes one bounded history response, passing each event the canonical
     * form of its original message envelope.
     */
    private fun originalHistoryPage(bytes: ByteArray): ChatHistoryPage {
        // Oversized bodies are rejected before any decoding; this cap is 2 MiB and the feed cap is
        // 320 KiB.
        require(bytes.size <= 2_097_152)
        val (root, originals) = originalRoot(bytes)
        val rawEvents = array(root, "events")
        val events = rawEvents.mapIndexedNotNull { index, element ->
            val object_ = element as? JsonObject ?: throw IllegalArgumentException("event")
            // A null original means the event is not of kind "message" or has no envelope. The
            // scanner counted array positions the same way, so the index lines up.
            event(object_, originals[index])
        }
        // A history page may carry no roster or entries events.
        require(events.none { event ->
            event is video.pose.app.chat.ChatFeedEvent.Roster || event is video.pose.app.chat.ChatFeedEvent.Entries
        }) { "history.roster" }
        val head = count(root, "head")
        val older = count(root, "older")
        val more = boolean_(root, "more")
        // With head 9, older may be at most 10, and older must be 0 when more is false.
        require(older <= head + 1 && (more || older == 0L)) { "history.older" }
        return ChatHistoryPage(
            group = stringOrNull(root, "group"),
            events = events,
            head = head,
            older = older,
            more = more,
        )
    }

    private fun originalRoot(bytes: ByteArray): Pair<JsonObject, Map<Int, String>> {
        // REPORT makes malformed bytes throw instead of becoming replacement characters.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val originals = HashMap<Int, String>()
        val kinds = HashMap<Int, String>()
        val cursor = Ref.IntRef()
        originalRootValue(cursor, text, originals, kinds, emptyList(), 0)
        originalRootSpace(cursor, text)
        // Anything after the root value and trailing whitespace fails the page.
        require(cursor.element == text.length)
        for (index in originals.keys) {
            val envelope = requireNotNull(originals[index])
            // The envelope size limit runs before the full tree parse.
            if (kinds[index] == "message") ChatEnvelope.wireEnvelopeLimit(envelope)
        }
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalStateException("feed.object")
        val canonical = LinkedHashMap<Int, String>()
        for ((index, envelope) in originals) {
            if (kinds[index] == "message") {
                // A message envelope with no canonical form fails the whole page.
                canonical[index] = requireNotNull(ChatEnvelope.canonicalUnsigned(envelope))
            }
        }
        return root to canonical
    }

    private fun originalRootValue(
        cursor: Ref.IntRef,
        text: String,
        originals: HashMap<Int, String>,
        kinds: HashMap<Int, String>,
        path: List<String>,
        depth: Int,
    ) {
        // Nesting deeper than 32 levels is rejected, which bounds the recursion.
        require(depth <= 32)
        originalRootSpace(cursor, text)
        require(cursor.element < text.length)
        val start = cursor.element
        when (text[cursor.element]) {
            '{' -> {
                cursor.element++
                originalRootSpace(cursor, text)
                val names = HashSet<String>()
                if (cursor.element < text.length && text[cursor.element] == '}') {
                    cursor.element++
                } else {
                    while (true) {
                        originalRootSpace(cursor, text)
                        val name = originalRootString(cursor, text)
                        // A repeated key fails the page, so the envelope captured here and the
                        // value in the parsed tree can never come from different copies of one
                        // key.
                        require(names.add(name))
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length && text[cursor.element++] == ':')
                        originalRootValue(
                            cursor,
                            text,
                            originals,
                            kinds,
                            path + name,
                            depth + 1,
                        )
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length)
                        when (text[cursor.element++]) {
                            ',' -> Unit
                            '}' -> break
                            else -> throw IllegalArgumentException("Failed requirement.")
                        }
                    }
                }
            }
            '[' -> {
                cursor.element++
                originalRootSpace(cursor, text)
                var index = 0
                if (cursor.element < text.length && text[cursor.element] == ']') {
                    cursor.element++
                } else {
                    while (true) {
                        originalRootValue(
                            cursor,
                            text,
                            originals,
                            kinds,
                            path + index.toString(),
                            depth + 1,
                        )
                        index++
                        originalRootSpace(cursor, text)
                        require(cursor.element < text.length)
                        when (text[cursor.element++]) {
                            ',' -> Unit
                            ']' -> break
                            else -> throw IllegalArgumentException("Failed requirement.")
                        }
                    }
                }
            }
            '"' -> originalRootString(cursor, text)
            else -> {
                // Numbers, true, false and null are only delimited here; the full parse below
                // rejects malformed tokens.
                val tokenStart = cursor.element
                while (
                    cursor.element < text.length &&
                    text[cursor.element] !in charArrayOf(',', ']', '}', ' ', '\r', '\n', '\t')
                ) {
                    cursor.element++
                }
                require(cursor.element > tokenStart)
            }
        }
        // Only events.<n>.message.envelope is captured, as raw text from its first character to
        // its end, without surrounding whitespace.
        if (
            path.size == 4 &&
            path[0] == "events" &&
            path[2] == "message" &&
            path[3] == "envelope"
        ) {
            // When "events" is an object rather than an array, a key that is not a number makes
            // this throw.
            originals[checkNotNull(path[1].toIntOrNull())] =
                text.substring(start, cursor.element)
        }
        // Only string kinds are recorded, so an event with a non-string kind gets no limit check
        // and no canonical form.
        if (path.size == 3 && path[0] == "events" && path[2] == "kind") {
            (Json.parseToJsonElement(text.substring(start, cursor.element)) as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)
                ?.let { kind ->
                    kinds[checkNotNull(path[1].toIntOrNull())] = kind.content
                }
        }
    }

    private fun originalRootSpace(cursor: Ref.IntRef, text: String) {
        while (cursor.element < text.length && text[cursor.element] in charArrayOf(' ', '\r', '\n', '\t')) {
            cursor.element++
        }
    }

    private fun originalRootString(cursor: Ref.IntRef, text: String): String {
        require(cursor.element < text.length && text[cursor.element] == '"')
        val start = cursor.element++
        var closed = false
        while (cursor.element < text.length) {
            val value = text[cursor.element++]
            if (value == '"') {
                closed = true
                break
            }
            // Skipping the escaped character stops \" from ending the string; the parse below
            // checks that each escape is valid.
            if (value == '\\') {
                require(cursor.element < text.length)
                cursor.element++
            }
        }
        require(closed)
        return (Json.parseToJsonElement(text.substring(start, cursor.element)) as JsonPrimitive)
            .also { require(it.isString) }
            .content
            .also { require(ChatEnvelope.isWellFormedUtf16(it)) }
    }

}
