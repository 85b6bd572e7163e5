package video.pose.app.captions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.app.media.HttpReplayManifest
import kotlin.math.abs
import kotlin.text.Regex

object VideoDocsWire {

    /**
     * Lowercase letters, digits and underscore, 1 to 64 chars.
     */
    private val TOKEN = Regex("[a-z0-9_]{1,64}")

    // Language tags: a letter subtag followed by up to three
    // alphanumeric subtags.
    private val LANGUAGE_TOKEN = Regex("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8}){0,3}")

    /** A docs query naming the stream's video and an optional doc `lang`.
     *  Throws if [lang] is outside [CAPTION_LANGUAGES]. */
    fun encodeQuery(video: CaptionVideo, lang: String?): String = encode(video, lang)

    /** A generate request for the video in the doc `lang`; same shape as
     *  [encodeQuery]. */
    fun encodeGenerate(video: CaptionVideo, lang: String?): String = encode(video, lang)

    private fun encode(video: CaptionVideo, lang: String?): String {
        // Throws IllegalArgumentException before anything is built.
        require(lang == null || lang in CAPTION_LANGUAGES) { "doc language" }
        return buildJsonObject {
            put("v", "video-docs-v1")
            put("video", VideoCaptionsWire.videoJson(video))
            // A null lang is left out of the object.
            if (lang != null) put("lang", lang)
        }.toString()
    }

    /** Decodes a version-checked docs answer. Throws
     *  [VideoDocsDecodeException] only when the whole answer is
     *  unintelligible; individual malformed cards are dropped and reported
     *  through [notes] instead. */
    fun decodeAnswer(
        text: String,
        notes: MutableList<String>? = null,
    ): VideoDocsAnswer {
        fun note(path: String) {
            notes?.add(path)
        }
        val body = body(text)
        if (string(body["v"]) != "video-docs-v1") throw VideoDocsDecodeException("v", "version")
        val docs = body["docs"] as? JsonArray ?: throw VideoDocsDecodeException("docs", "not an array")
        // A missing or non-boolean `enabled` is reported and read as true.
        val enabled = bool(body["enabled"]) ?: run { note("enabled"); true }
        // More than 16 cards are reported with the received count. Only the first 16 are kept, and
        // notes use each card's original index.
        if (docs.size > 16) note("docs[${docs.size}]")
        val cards = docs.take(16).mapIndexedNotNull { i, element ->
            (element as? JsonObject)?.let { item(it, "docs[$i]", ::note) } ?: note("docs[$i]").let { null }
        }
        return VideoDocsAnswer(enabled, cards)
    }

    /** The `code` a failed op's body carried, but only when it is a
     *  well-formed token; null otherwise. */
    fun decodeCode(text: String): String? = runCatching {
        ((Json.parseToJsonElement(text) as? JsonObject)?.get("code") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content?.takeIf { it.matches(TOKEN) }
    }.getOrNull()

    private fun item(
        o: JsonObject,
        at: String,
        note: (String) -> Unit,
    ): VideoDocItem? {
        // Owner, streamId and status are required; the doc body is
        // optional and validated strictly when present.
        val owner = string(o["owner"])?.takeIf(::idText) ?: run { note("$at.owner"); return null }
        val streamId = string(o["streamId"])?.takeIf(::idText) ?: run { note("$at.streamId"); return null }
        val doc = o["doc"]?.takeUnless { it is JsonNull }?.let { document(it, "$at.doc", note) }
        val status = string(o["status"])?.let { CaptionStatus.of(it) }
            // A missing or unknown status is reported; a card with a doc
            // body falls back to READY, one without is dropped.
            ?: run {
                note("$at.status")
                (if (doc != null) CaptionStatus.READY else null) ?: return null
            }
        return VideoDocItem(
            owner = owner,
            streamId = streamId,
            lang = optional(o["lang"], "$at.lang", note) { language(it) },
            status = status,
            reason = optional(o["reason"], "$at.reason", note) { token -> token.takeIf(TOKEN::matches) },
            doc = doc,
            // A missing or unreadable `updatedAt` is reported and read as 0.
            updatedAt = o["updatedAt"]?.let(::count) ?: run { note("$at.updatedAt"); 0L },
            // `langs` is optional: absent or null becomes an empty list
            // without a note.
            langs = o["langs"]?.takeUnless { it is JsonNull }?.let { versions(it, "$at.langs", note)
            } ?: emptyList(),
        )
    }

    /** An absent or null field reads as null; a present one that is not a
     *  readable string, or that [read] rejects, is reported and null. */
    private fun optional(
        element: JsonElement?,
        at: String,
        note: (String) -> Unit,
        read: (String) -> String?,
    ): String? {
        if (element == null || element is JsonNull) return null
        string(element)?.let(read)?.let { return it }
        note(at)
        return null
    }

    /** Per-language versions of a doc. An unreadable row is dropped and
     *  reported. */
    private fun versions(
        element: JsonElement,
        at: String,
        note: (String) -> Unit,
    ): List<VideoDocVersion> {
        val rows = element as? JsonArray
            ?: run { note(at); return emptyList() }
        // Rows past 32 are reported with the received count and then ignored.
        if (rows.size > 32) note("$at[${rows.size}]")
        return rows.take(32).mapIndexedNotNull { i, element ->
            val o = element as? JsonObject
            val lang = o?.get("lang")?.let(::string)?.let(::language)
            val status = o?.get("status")?.let(::string)?.let { CaptionStatus.of(it) }
            if (o == null || lang == null || status == null) {
                note("$at[$i]")
                null
            } else {
                // A missing or non-boolean `source` reads as false without a note.
                VideoDocVersion(lang, source = bool(o["source"]) ?: false, status = status)
            }
        }
    }

    private fun document(
        element: JsonElement,
        at: String,
        note: (String) -> Unit,
    ): VideoDoc? {
        val o = element as? JsonObject ?: run { note(at); return null }
        // A doc without a title/summary, or without the arrays it must
        // carry, is dropped and reported.
        val title = string(o["title"]) ?: run { note("$at.title"); return null }
        val summary = string(o["summary"]) ?: run { note("$at.summary"); return null }
        if (o["points"] !is JsonArray) { note("$at.points"); return null }
        if (o["transcript"] !is JsonArray) { note("$at.transcript"); return null }
        return VideoDoc(
            title = clipped(title, 160, "$at.title", note),
            summary = clipped(summary, 800, "$at.summary", note),
            points = lines(o["points"], "$at.points", 8, 300, note),
            transcript = lines(o["transcript"], "$at.transcript", 20000, 2048, note),
        )
    }

    private fun lines(
        element: JsonElement?,
        at: String,
        maxRows: Int,
        maxChars: Int,
        note: (String) -> Unit,
    ): List<VideoDocLine> {
        val rows = element as? JsonArray ?: run { note(at); return emptyList() }
        if (rows.size > maxRows) note("$at[${rows.size}]")
        // Unusable rows are gaps, not a reason to lose the whole doc.
        return rows.take(maxRows).mapIndexedNotNull { i, element ->
            val o = element as? JsonObject
            val ms = o?.get("ms")?.let(::millis)
            val text = o?.get("text")?.let(::string)?.takeIf(String::isNotBlank)
            if (ms == null || text == null) {
                note("$at[$i]")
                null
            } else {
                VideoDocLine(ms, clipped(text, maxChars, "$at[$i].text", note))
            }
        }
    }

    /** Cuts [text] to at most [max] chars and 4096 UTF-8 bytes, reporting
     *  any cut. A surrogate pair is kept or cut as a whole, so no lone half
     *  is ever returned. */
    private fun clipped(text: String, max: Int, at: String, note: (String) -> Unit): String {
        // The 4096-byte cap can bind before the char cap. For a 2048-char transcript line of
        // 3-byte characters, the cut lands at 1365 chars (4095 bytes).
        var end = 0
        var bytes = 0
        while (end < text.length && end < max) {
            val pair = text[end].isHighSurrogate() && end + 1 < text.length
            // The cost is the UTF-8 width. A surrogate pair is one 4-byte code point. The loop
            // only runs on text that string() has already accepted as well formed, so the high
            // half is always followed by a low half.
            val cost = if (pair) 4 else if (text[end] < '\u0080') 1 else if (text[end] < '\u0800') 2 else 3
            // A pair that would straddle the char limit is dropped whole: with max 160 and a pair
            // starting at index 159, the result stops at 159 chars.
            if (bytes + cost > 4096 || (pair && end + 2 > max)) break
            bytes += cost
            end += if (pair) 2 else 1
        }
        // Any cut is reported under the char cap in the note, even when the byte cap caused it.
        if (end < text.length) note("$at>$max")
        return text.substring(0, end)
    }

    private fun language(value: String): String? =
        value.takeIf { it.isNotEmpty() && LANGUAGE_TOKEN.matches(it) }

    /** Rejects oversized, duplicate-keyed, unparsable or non-object bodies
     *  before any field is read. */
    private fun body(text: String): JsonObject {
        // The size is measured in UTF-8 bytes rather than chars. The limit is 2 MiB.
        if (text.toByteArray().size > 2097152) {
            throw VideoDocsDecodeException("$", "response bytes")
        }
        // This runs on the raw text before parsing, so a repeated key cannot disappear into the
        // parsed object. Any failure from the check is reported as duplicate keys.
        try {
            HttpReplayManifest.uniqueKeys(text)
        } catch (failure: Exception) {
            throw VideoDocsDecodeException("$", "duplicate keys", failure)
        }
        return try {
            Json.parseToJsonElement(text)
        } catch (failure: Exception) {
            throw VideoDocsDecodeException("$", "json", failure)
        } as? JsonObject ?: throw VideoDocsDecodeException("$", "not an object")
    }

    /**
     * A string holding an unpaired surrogate reads as null, the same as an absent field.
     */
    private fun string(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(::wellFormed)

    /**
     * Only bare JSON booleans are accepted; the quoted string "true" is rejected. count() likewise
     * rejects quoted numbers.
     */
    private fun bool(element: JsonElement?): Boolean? =
        (element as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /**
     * Negative values read as null.
     */
    private fun count(element: JsonElement): Long? =
        (element as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it >= 0 }

    /** A non-negative whole number, or a finite non-negative fractional
     *  one truncated to a whole number; anything else is null. */
    private fun millis(element: JsonElement): Long? {
        // Whole numbers are tried first so they keep their exact value instead of passing through
        // a double.
        count(element)?.let { return it }
        val number = (element as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        // NaN and infinities fail this comparison. A finite value truncates, so 1500.9 becomes
        // 1500. Values beyond the Long range saturate at Long.MAX_VALUE.
        return if (number == null || !(abs(number) <= Double.MAX_VALUE && number >= 0)) {
            null
        } else {
            number.toLong()
        }
    }

    /**
     * Ids must be 1 to 512 chars, contain no NUL and be well formed.
     */
    private fun idText(value: String): Boolean =
        value.isNotEmpty() && value.length <= 512 &&
            '\u0000' !in value && wellFormed(value)

    private fun wellFormed(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char.isHighSurrogate()) {
                // A high surrogate must be immediately followed by a low one. A low surrogate
                // reached on its own is rejected below.
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
                index += 2
                continue
            }
            if (char.isLowSurrogate()) return false
            index += 1
        }
        return true
    }
}
