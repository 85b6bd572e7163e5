package video.pose.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Meta ops on chat messages: reaction, message edit, pin and reschedule. */
object ChatMeta {
    const val KIND_REACT = "react"
    const val KIND_EDIT = "edit"
    const val KIND_PIN = "pin"
    const val KIND_RESCHEDULE = "reschedule"

    /** At most this many pins are shown; the newest ones win. */
    const val MAX_PINS = 3

    /** Longest accepted emoji, in UTF-16 units. */
    const val MAX_EMOJI_UNITS = 32
    val kinds = setOf(KIND_REACT, KIND_EDIT, KIND_PIN, KIND_RESCHEDULE)

    /** The quick-reaction set. */
    val QUICK = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

    private val DEVICE = Regex("^dev_[0-9a-f]{32}$")
    private val MESSAGE = Regex("^m_[0-9a-f]{16}$")

    /** Op order: send time, then server sequence (unsequenced last), then row id. */
    private val order = compareBy<Item>({ it.at }, { it.tie }, { it.rowId })

    fun isMeta(kind: String): Boolean = kind in kinds

    /** Body of a react; `emoji == null` means remove. */
    fun reactBody(target: String, to: String, emoji: String?): JsonObject =
        buildJsonObject {
            // JsonNull keeps the `emoji` key present, which parseReact requires.
            put("emoji", emoji?.let(::JsonPrimitive) ?: JsonNull)
            put("id", target)
            put("to", to)
        }

    /** Body of an edit. */
    fun editBody(target: String, text: String, mentions: List<String>?): JsonObject =
        buildJsonObject {
            put("id", target)
            // An empty list is omitted because parseEdit rejects an empty `mentions` array.
            if (!mentions.isNullOrEmpty()) {
                put("mentions", JsonArray(mentions.map(::JsonPrimitive)))
            }
            put("text", text)
        }

    /** Body of a pin. */
    fun pinBody(target: String, on: Boolean): JsonObject =
        buildJsonObject {
            put("id", target)
            put("on", on)
        }

    /**
     * Sanity per kind; null = well-formed, else a stable rule name. A meta
     * envelope carries exactly one body of its own kind and no other payload.
     */
    fun validate(envelope: ChatEnvelope.Envelope): String? {
        val bodies = listOfNotNull(envelope.react, envelope.edit, envelope.pin, envelope.reschedule)
        // A non-meta kind may not carry any meta body. One that carries none passes untouched.
        if (envelope.kind !in kinds) return if (bodies.isEmpty()) null else "meta"
        if (bodies.size != 1 || envelope.text != null || envelope.blob != null ||
            envelope.voice != null || envelope.run != null || envelope.watch != null ||
            envelope.link != null ||
            envelope.withdraw != null || envelope.comparison != null || envelope.mentions != null ||
            envelope.schedule != null
        ) {
            return "meta.payload"
        }
        if (!MESSAGE.matches(envelope.id) || !DEVICE.matches(envelope.from)) {
            return "meta.identity"
        }
        return when (envelope.kind) {
            KIND_REACT -> bodyRule(KIND_REACT, envelope.react) { parseReact(it) != null }
            KIND_EDIT -> bodyRule(KIND_EDIT, envelope.edit) { parseEdit(it) != null }
            KIND_PIN -> bodyRule(KIND_PIN, envelope.pin) { parsePin(it) != null }
            else -> bodyRule(KIND_RESCHEDULE, envelope.reschedule) { ChatSchedule.parseReschedule(it) != null }
        }
    }

    private inline fun bodyRule(
        name: String,
        body: JsonObject?,
        ok: (JsonObject) -> Boolean,
    ): String? = if (body == null) "$name.missing" else if (ok(body)) null else name

    /**
     * Only JSON strings count; numbers and booleans are not coerced.
     */
    private fun str(body: JsonObject, name: String): String? =
        (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** `emoji` is a single valid emoji or an explicit null; the key set is closed. */
    fun parseReact(body: JsonObject): React? {
        // The key set is exact and `emoji` must be present even when null, so a removal is always
        // explicit.
        if (body.keys != setOf("emoji", "id", "to")) return null
        val target = str(body, "id") ?: return null
        if (!MESSAGE.matches(target)) return null
        val to = str(body, "to") ?: return null
        if (!DEVICE.matches(to)) return null
        val emojiElement = body["emoji"]
        val emoji =
            when (emojiElement) {
                is JsonNull -> null
                is JsonPrimitive ->
                    emojiElement.takeIf { it.isString }?.content?.takeIf(::validEmoji)
                        ?: return null

                else -> return null
            }
        return React(target, to, emoji)
    }

    /** Edited text is shipped whole; `mentions` present ⇒ 1..8 distinct devices. */
    fun parseEdit(body: JsonObject): Edit? {
        if (body.keys != setOf("id", "text") && body.keys != setOf("id", "mentions", "text")) {
            return null
        }
        val target = str(body, "id") ?: return null
        if (!MESSAGE.matches(target)) return null
        val text = str(body, "text") ?: return null
        if (!validText(text)) return null
        // A `mentions` value that is not an array gives null here and is rejected below because
        // the key exists.
        val mentionsElement = body["mentions"] as? JsonArray
        val mentions =
            mentionsElement?.map { element ->
                val device = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                // This return leaves parseEdit from inside the inline map, so one bad mention
                // rejects the whole edit.
                if (device == null || !DEVICE.matches(device)) return null
                device
            }
        if (body.containsKey("mentions") &&
            (mentions == null || mentions.isEmpty() || mentions.size > 8 ||
                mentions.distinct().size != mentions.size)
        ) {
            return null
        }
        return Edit(target, text, mentions)
    }

    /** Strict JSON boolean only (no string coercion). */
    fun parsePin(body: JsonObject): Pin? {
        if (body.keys != setOf("id", "on")) return null
        val target = str(body, "id") ?: return null
        if (!MESSAGE.matches(target)) return null
        // A string "true" is refused, and so is a number, because booleanOrNull gives null for it.
        val on = (body["on"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: return null
        return Pin(target, on)
    }

    /** Non-empty, at most 2000 UTF-16 units and 4096 UTF-8 bytes. */
    private fun validText(text: String): Boolean =
        text.length in 1..2000 &&
            ChatEnvelope.isWellFormedUtf16(text) &&
            text.encodeToByteArray().size <= 4096

    // ── Emoji: judged by shape, not by identity ──

    /** Pictographic blocks and legacy symbols. */
    private fun pictographic(cp: Int): Boolean =
        cp == 0x00A9 ||
            cp == 0x00AE ||
            cp == 0x203C ||
            cp == 0x2049 ||
            cp == 0x2122 ||
            cp == 0x2139 ||
            cp in 0x2194..0x21AA ||
            cp in 0x231A..0x23FF ||
            cp == 0x24C2 ||
            cp in 0x25AA..0x25FE ||
            cp in 0x2600..0x27BF ||
            cp in 0x2934..0x2935 ||
            cp in 0x2B05..0x2B55 ||
            cp == 0x3030 ||
            cp == 0x303D ||
            cp == 0x3297 ||
            cp == 0x3299 ||
            cp in 0x1F000..0x1FAFF ||
            cp in 0x1FC00..0x1FFFD

    private fun regional(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    /** Skin-tone modifiers attach to their base and must not be counted apart. */
    private fun modifier(cp: Int): Boolean = cp in 0x1F3FB..0x1F3FF

    /** Keycap bases: digits, number sign and asterisk. */
    private fun keycapBase(cp: Int): Boolean = cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A

    /** Zero-width joiner, variation selector-16, combining keycap and tag characters. */
    private fun joiner(cp: Int): Boolean = cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 || cp in 0xE0020..0xE007F

    /** A single well-formed emoji of at most 32 UTF-16 units. */
    fun validEmoji(value: String): Boolean {
        if (value.isEmpty() || value.length > MAX_EMOJI_UNITS || !ChatEnvelope.isWellFormedUtf16(value)) {
            return false
        }
        val codepoints = value.codePoints().toArray()
        // A keycap base counts only when followed by an optional VS-16 and the combining keycap.
        val keycap = keycapBase(codepoints.first()) &&
            codepoints.drop(1) in listOf(listOf(0x20E3), listOf(0xFE0F, 0x20E3))
        // The first code point must be a base, so a lone modifier, ZWJ or VS-16 is rejected.
        if (modifier(codepoints.first())) return false
        if (!pictographic(codepoints.first()) && !regional(codepoints.first()) && !keycap) return false
        if (codepoints.drop(if (keycap) 1 else 0).any { !pictographic(it) && !regional(it) && !modifier(it) && !joiner(it) }) return false
        return graphemeCount(codepoints) == 1
    }

    /** Grapheme clusters (bases plus their modifiers/joiners; ZWJ links bases into one cluster). */
    fun graphemeCount(codepoints: IntArray): Int {
        // Regional indicators pair into one flag. Modifiers, VS-16, keycap and tags stick to the
        // preceding base. A ZWJ pulls the next base into the same cluster. For example,
        // man‑ZWJ‑woman‑ZWJ‑girl counts 1 and two regional indicators count 1.
        var count = 0
        var i = 0
        while (i < codepoints.size) {
            count++
            while (true) {
                i +=
                    if (regional(codepoints[i]) && i + 1 < codepoints.size && regional(codepoints[i + 1])) 2 else 1
                // The ZWJ is excluded here so the check at the loop end can treat it as a link
                // between bases.
                while (i < codepoints.size && (
                        modifier(codepoints[i]) ||
                            (joiner(codepoints[i]) && codepoints[i] != 0x200D)
                    )
                ) {
                    i++
                }
                // A ZWJ continues the cluster only when something follows it. A trailing ZWJ is
                // left for the outer loop, counts as its own cluster, and makes validEmoji fail.
                if (i + 1 >= codepoints.size || codepoints[i] != 0x200D) break
                i++
            }
        }
        return count
    }

    /** Does the message consist solely of 1..limit emoji? */
    fun emojiOnly(
        text: String?,
        limit: Int = 3,
    ): Boolean {
        // Surrounding whitespace is trimmed. Inner spaces fail the code-point check below.
        val value = text?.trim().orEmpty()
        // The 64-unit cap bounds the work before decoding.
        if (value.isEmpty() || value.length > 64 || !ChatEnvelope.isWellFormedUtf16(value)) return false
        val codepoints = value.codePoints().toArray()
        if (codepoints.any { !pictographic(it) && !regional(it) && !modifier(it) && !joiner(it) }) return false
        if (!pictographic(codepoints.first()) && !regional(codepoints.first())) return false
        val clusters = graphemeCount(codepoints)
        return clusters in 1..limit
    }

    /** One typed row as a decoded op (the envelope is read from the stored JSON); null = not an op. */
    fun item(row: ChatMessageRow): Item? {
        if (row.kind !in kinds) return null
        // Undecodable stored JSON yields null instead of an exception.
        val envelope = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }.getOrNull() ?: return null
        // An op is dropped when its envelope kind or sender differs from its row, or when it fails
        // validation.
        if (envelope.kind != row.kind || envelope.from != row.sender || validate(envelope) != null) return null
        // A refused op never shapes the display.
        if (row.state == "refused") return null
        return Item(
            rowId = row.id,
            actor = row.sender,
            at = row.sentAtMs,
            tie = row.serverSeq ?: Long.MAX_VALUE,
            react = envelope.react?.let(::parseReact),
            edit = envelope.edit?.let(::parseEdit),
            pin = envelope.pin?.let(::parsePin),
            reschedule = envelope.reschedule?.let(ChatSchedule::parseReschedule),
        )
    }

    /**
     * Row ids superseded under last-per-key: edit, pin and reschedule per
     * message, react per (message, reactor), ordered by (at; serverSeq or +∞;
     * row id). For a reschedule, the latest cancel is the one kept.
     */
    fun superseded(items: List<Item>): List<String> {
        val obsolete = ArrayList<String>()
        for (group in items.groupBy { it.key }.values) {
            val keeper = keeper(group)
            obsolete += group.filter { it !== keeper }.map { it.rowId }
        }
        return obsolete
    }

    /** A cancel supersedes its target's proposal. */
    private fun keeper(group: List<Item>): Item {
        // maxWith throws on an empty list. Groups from groupBy are never empty.
        val top = group.maxWith(order)
        if (top.reschedule == null) return top
        // When the newest op in a reschedule bucket is a reschedule, the newest cancel is kept
        // even if a later proposal exists. With no cancel, the newest op stays.
        return group.filter { it.reschedule?.cancelled == true }.maxWithOrNull(order) ?: top
    }

    data class Item(
        val rowId: String,
        val actor: String,
        val at: Long,
        val tie: Long,
        val react: React? = null,
        val edit: Edit? = null,
        val pin: Pin? = null,
        val reschedule: ChatSchedule.Reschedule? = null,
    ) {
        /**
         * Assumes exactly one body is set, as item() guarantees through validate. An Item with no
         * body throws here.
         */
        val target: String get() = react?.id ?: edit?.id ?: pin?.id ?: reschedule!!.id

        val kind: String
            get() =
                when {
                    react != null -> KIND_REACT
                    edit != null -> KIND_EDIT
                    pin != null -> KIND_PIN
                    else -> KIND_RESCHEDULE
                }

        /**
         * Last-per-key bucket: (message, kind[, reactor]).
         * A react with emoji:null (removal) sits in the same bucket as its
         * react — the last op wins, which is what makes removal real.
         */
        val key: String
            get() =
                when (kind) {
                    // The reactor is part of the key, so each device keeps one reaction per
                    // message. Edits and pins are keyed per message only.
                    KIND_REACT -> "r|$target|$actor"
                    KIND_EDIT -> "e|$target"
                    KIND_RESCHEDULE -> "s|$target"
                    else -> "p|$target"
                }
    }

    /** One reaction as it displays: reactor, emoji, and when it was sent. */
    data class Reaction(
        val actor: String,
        val emoji: String,
        val at: Long,
    )

    data class EditState(
        val actor: String,
        val text: String,
        val mentions: List<String>?,
    )

    data class PinState(
        val target: String,
        val at: Long,
    )

    data class State(
        val reactions: Map<String, List<Reaction>> = emptyMap(),
        val edits: Map<String, EditState> = emptyMap(),
        val pins: List<PinState> = emptyList(),
        val reschedules: Map<String, ChatSchedule.Reschedule> = emptyMap(),
    ) {
        companion object {
            val EMPTY = State()
        }
    }

    /** Sender and kind of the row an op targets. */
    data class Target(
        val sender: String,
        val kind: String,
    )

    enum class Sent { SENT, REFUSED, PIN_LIMIT }

    /** Reduce accepted meta ops to display state — pure, no store access. */
    fun reduce(
        items: List<Item>,
        /** Looks up the target row by id; null = the target is out of scope. */
        target: (String) -> Target? = { Target("", "text") },
    ): State {
        // Last-per-key: one op survives per bucket.
        val kept = items.groupBy { it.key }.values.map { keeper(it) }
            // Drop ops whose target is out of scope: an edit applies only to
            // text of the same sender (or an unknown sender), a react only when
            // addressed to the target's sender, a reschedule only to a
            // schedule row.
            .filter { item ->
                val hit = target(item.target)
                when {
                    hit == null -> false

                    item.kind == KIND_EDIT -> {
                        hit.kind == "text" &&
                            (
                                hit.sender.isEmpty() ||
                                    item.actor == hit.sender
                            )
                    }

                    item.kind == KIND_REACT -> {
                        // A target with an unknown (empty) sender accepts any `to`.
                        hit.sender.isEmpty() ||
                            item.react!!.to == hit.sender
                    }

                    // With the default lookup every target is text from an unknown sender, so all
                    // edits and reacts pass and every reschedule is dropped.
                    item.kind == KIND_RESCHEDULE -> hit.kind == "schedule"

                    else -> true
                }
            }
        val inScope = kept
        val reactions =
            inScope.filter { it.react?.emoji != null }
                .sortedWith(order)
                .groupBy({ it.target }, { Reaction(it.actor, it.react!!.emoji!!, it.at) })
        val edits =
            inScope.filter { it.edit != null }
                .associate { it.target to EditState(it.actor, it.edit!!.text, it.edit.mentions) }
        val pins =
            inScope.filter { it.pin?.on == true }
                .sortedWith(order)
                .map { PinState(it.target, it.at) }
                .takeLast(MAX_PINS) // older pins drop out.
        val reschedules =
            inScope.filter { it.reschedule != null }
                .associateBy({ it.target }, { it.reschedule!! })
        return State(reactions, edits, pins, reschedules)
    }

    data class React(
        val id: String,
        val to: String,
        val emoji: String?,
    )

    data class Edit(
        val id: String,
        val text: String,
        val mentions: List<String>?,
    )

    data class Pin(
        val id: String,
        val on: Boolean,
    )
}
