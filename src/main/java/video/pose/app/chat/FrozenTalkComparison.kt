/*
 * Holds a titled comparison descriptor that has passed the chat checks, keeping the descriptor as
 * canonical JSON text. The constructor is private and freeze and fromPayload both build a
 * title/descriptor payload and hand it to decode, so every instance has met the same title, key
 * and size limits. The payload, canonicalJson and digest getters reparse the stored text on each
 * access. The digest hashes the canonical title-plus-descriptor object with
 * ChatEnvelope.sha256Hex.
 */
package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.ComparisonDescriptorCodec
import video.pose.app.album.SavedComparisonWireCodec
import video.pose.core.crypto.CanonicalJson

class FrozenTalkComparison private constructor(
    val title: String,
    val descriptorJson: String,
) {

    /**
     * The descriptor is decoded again on each read; checkNotNull holds because decode already
     * required this same text to decode.
     */
    val descriptor: ComparisonDescriptor
        get() = checkNotNull(SavedComparisonWireCodec.decodeDescriptor(descriptorJson))

    fun payload(): ChatEnvelope.Comparison = ChatEnvelope.Comparison(
        title = title,
        descriptor = Json.parseToJsonElement(descriptorJson).jsonObject,
    )

    /**
     * CanonicalJson gives one text for one title and descriptor, so equal comparisons produce
     * equal digests.
     */
    val canonicalJson: String
        get() = CanonicalJson.encode(buildJsonObject {
            put("title", title)
            put("descriptor", Json.parseToJsonElement(descriptorJson))
        })

    val digest: String
        get() = ChatEnvelope.sha256Hex(canonicalJson.encodeToByteArray())

    companion object {
        const val MAX_TITLE_CODE_POINTS = 200
        const val MAX_TITLE_BYTES = 800
        const val MAX_DESCRIPTOR_BYTES = 8 * 1024

        // Code points that count as blank: a title made only of these is rejected.
        private val BLANK_TITLE_CODE_POINTS = setOf(
            0x0009, 0x000A, 0x000B, 0x000C, 0x000D, 0x001C, 0x001D, 0x001E,
            0x001F, 0x0020, 0x00A0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003,
            0x2004, 0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x2028,
            0x2029, 0x202F, 0x205F, 0x3000, 0xFEFF,
        )

        val CARD_DESCRIPTOR_KEYS =
            setOf("v", "sources", "offsetsUs", "focus", "titles")

        // allMatch on an empty stream is true, so an empty title also counts as blank.
        private fun blankTitle(title: String): Boolean =
            title.codePoints().allMatch { it in BLANK_TITLE_CODE_POINTS }

        // Yields null when the frozen result does not pass decode's checks.
        fun freeze(
            title: String,
            descriptor: ComparisonDescriptor,
        ): FrozenTalkComparison? = runCatching {
            // The frozen copy never carries a publish mark.
            val descriptorJson =
                ComparisonDescriptorCodec.encode(descriptor)
            // Going through decode gives the frozen copy the same key filtering and limits, so a
            // title that is too long makes freeze return null.
            decode(
                buildJsonObject {
                    put("title", title)
                    put("descriptor", Json.parseToJsonElement(descriptorJson))
                }.toString(),
            )
        }.getOrNull()

        fun decode(payloadJson: String): FrozenTalkComparison? = runCatching {
            // Any failure here or in the require and error calls below is caught by runCatching
            // and turns into null.
            val value = strictChatObject(payloadJson, 12288)
            // Extra or missing top-level keys are rejected.
            require(value.keys == setOf("title", "descriptor"))
            val title = (value["title"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content ?: error("comparison.title")
            // Both limits apply: 200 four-byte emoji are 200 code points and 800 bytes and pass,
            // while 201 code points fail.
            require(
                ChatEnvelope.isWellFormedUtf16(title) &&
                    !blankTitle(title) &&
                    title.codePointCount(0, title.length) in 1..MAX_TITLE_CODE_POINTS &&
                    title.encodeToByteArray().size <= MAX_TITLE_BYTES,
            )

            val descriptorSource =
                value["descriptor"] as? JsonObject ?: error("comparison.descriptor")
            // Only the descriptor's own keys are kept; anything else is dropped
            // before the descriptor is stored.
            val descriptor = JsonObject(
                descriptorSource.filterKeys { it in CARD_DESCRIPTOR_KEYS },
            )
            // The 8 KiB limit is checked on the canonical stored form, so spacing in the input
            // does not count.
            val descriptorJson = CanonicalJson.encode(descriptor)
            require(descriptorJson.encodeToByteArray().size <= MAX_DESCRIPTOR_BYTES)
            require(SavedComparisonWireCodec.decodeDescriptor(descriptorJson) != null)
            FrozenTalkComparison(title, descriptorJson)
        }.getOrNull()

        fun fromPayload(payload: ChatEnvelope.Comparison): FrozenTalkComparison? =
            decode(buildJsonObject { put("title", payload.title); put("descriptor", payload.descriptor) }.toString())
    }
}
