/*
 * Turns JSON answers from the saved-comparison endpoint into push results, feed pages and account
 * continuity receipts. Each public decoder caps the body size in UTF-8 bytes, parses with kotlinx
 * Json, and requires the version tag "saved-comparisons-v1" and the expected account before it
 * checks the rows. The rows are read through the shared string, bool and safeLong helpers.
 * Retirement receipts go through decodeReceipt, and descriptor objects go through
 * decodeDescriptor. The object keeps no state, so its decoders can be called in any order.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.account.AccountContinuityReceipt
import video.pose.app.album.demos.DemoIds

/**
 * Strict decoders for the saved-comparison endpoint. Any unexpected shape
 * makes the whole answer decode to null.
 */
object SavedComparisonWireCodec {
    /**
     * The limit counts UTF-8 bytes rather than characters, and only the push and feed decoders use
     * it; the continuity decoder has its own limit of 4,096 bytes.
     */
    const val MAX_BODY_BYTES = 65_536
    /**
     * Regex.matches needs the whole string to match, so this pattern accepts nothing before or
     * after the id.
     */
    private val CONTINUITY_RECEIPT_ID = Regex("""acr_[0-9a-f]{32}""")
    private val REQUEST_ID = Regex("""^[A-Za-z0-9_-]{1,128}$""")


    /** Conflict/stale outcomes must include the current title and descriptor. */
    fun decodePushAnswer(text: String, expectedAccount: String): List<PushResult>? {
        if (text.toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) return null
        // runCatching turns a parse exception into null, and the cast does the same for a
        // top-level array or primitive.
        val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // Extra top-level keys are allowed; only these three must be present.
        if (!o.keys.containsAll(setOf("v", "account", "results"))) return null
        if (string(o, "v") != "saved-comparisons-v1") return null
        if (string(o, "account") != expectedAccount) return null
        val rows = o["results"] as? JsonArray ?: return null
        if (rows.size > 20) return null
        val seen = HashSet<String>()
        val out = buildList {
            for (row in rows) {
                // A return inside buildList leaves decodePushAnswer itself, so one bad row drops
                // every row already built.
                val r = row as? JsonObject ?: return null
                val status = string(r, "status") ?: return null
                val requestId = string(r, "requestId") ?: return null
                // A requestId that appears twice in one answer rejects the whole answer.
                if (!REQUEST_ID.matches(requestId) || !seen.add(requestId)) return null
                // The receipt is optional, but if the key is present its value must decode; an
                // explicit JSON null fails in decodeReceipt and rejects the answer.
                val receipt = if (r.containsKey("receipt")) decodeReceipt(r["receipt"]!!) ?: return null else null
                when (status) {
                    "ok", "missing", "conflict", "stale" -> {
                        // Only conflict and stale rows need title and descriptor, and the size
                        // check on required below reuses this split.
                        val required = if (status == "conflict" || status == "stale")
                            setOf("requestId","status","revision","deleted","updatedAtMs","title","descriptor")
                        else setOf("requestId","status","revision","deleted","updatedAtMs")
                        if (!r.keys.containsAll(required)) return null
                        val revision = safeLong(r, "revision") ?: return null
                        val deleted = bool(r, "deleted") ?: return null
                        val updated = safeLong(r, "updatedAtMs") ?: return null
                        val title: String?
                        val descriptor: String?
                        if (required.size == 7) {
                            if (deleted) {
                                // Key presence was already checked, so a deleted conflict or stale
                                // row must send explicit JSON nulls here.
                                if (r["title"] != JsonNull || r["descriptor"] != JsonNull) return null
                                title = null; descriptor = null
                            } else {
                                title = string(r, "title") ?: return null
                                if (!ComparisonDescriptorCodec.validTitle(title)) return null
                                val d = r["descriptor"] as? JsonObject ?: return null
                                // The descriptor is kept as the re-serialized text of the object,
                                // and only after it decodes.
                                if (decodeDescriptor(d.toString()) == null) return null
                                descriptor = d.toString()
                                if (revision == 0L) return null
                            }
                        } else { title = null; descriptor = null }
                        // Revision 0 marks a project that was never stored: an ok row needs
                        // revision above 0, a missing row needs deleted with revision 0, and any
                        // revision 0 row must also have updatedAtMs 0. For example, missing with
                        // revision 0, deleted true and updatedAtMs 0 passes, but with updatedAtMs
                        // 5 it fails below.
                        if (status == "ok" && revision == 0L) return null
                        if (status == "missing" && !(deleted && revision == 0L)) return null
                        if (revision == 0L && !(deleted && updated == 0L)) return null
                        add(PushResult(requestId, status, revision, deleted, title, descriptor, updated, receipt = receipt))
                    }
                    "refused" -> {
                        if (!r.keys.containsAll(setOf("requestId","status","reason"))) return null
                        val reason = string(r, "reason") ?: return null
                        // The reason may hold only lowercase ASCII letters, digits and
                        // underscores, from 1 to 80 of them.
                        if (!Regex("""[a-z0-9_]{1,80}""").matches(reason)) return null
                        // Refused rows carry no revision or timestamp fields, so those PushResult
                        // parameters take their defaults.
                        add(PushResult(requestId, status, reason = reason, receipt = receipt))
                    }
                    else -> return null
                }
            }
        }
        return out
    }

    /** Undecodable items are skipped; the rest must have strictly increasing seq not beyond next. */
    fun decodeFeed(text: String, expectedAccount: String): FeedPage? {
        if (text.toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) return null
        val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        if (!o.keys.containsAll(setOf("v", "account", "items", "next"))) return null
        if (string(o, "v") != "saved-comparisons-v1") return null
        if (string(o, "account") != expectedAccount) return null
        val next = safeLong(o, "next") ?: return null
        val rows = o["items"] as? JsonArray ?: return null
        if (rows.size > 200) return null
        // Unlike the push answer, a bad item here is silently dropped instead of rejecting the
        // page.
        val items = rows.mapNotNull { decodeFeedItem(it) }
        // Order is checked only among the items that survived. For example, seq values 3 and 5
        // with next 4 reject the page, while next 5 accepts it.
        val ordered = items.zipWithNext().all { (a, b) -> b.seq > a.seq }
        if (!ordered || (items.isNotEmpty() && next < items.last().seq)) return null
        return FeedPage(items, next)
    }

    private fun decodeFeedItem(element: JsonElement): FeedItem? {
        val o = element as? JsonObject ?: return null
        val required = setOf(
            "seq", "projectId", "revision", "deleted", "title", "descriptor", "updatedAtMs",
        )
        if (!o.keys.containsAll(required)) return null
        val projectId = string(o, "projectId") ?: return null
        // projectId must pass DemoIds.demo, and a receipt's source and destination ids must pass
        // it too.
        if (!DemoIds.demo(projectId)) return null
        val deleted = bool(o, "deleted") ?: return null
        val receipt = if (o.containsKey("receipt")) decodeReceipt(o["receipt"]!!) ?: return null else null
        // A receipt is allowed only on a deleted item, and its sourceProjectId must equal the
        // item's projectId.
        if (receipt != null && (!deleted || receipt.sourceProjectId != projectId)) return null
        // A JSON null title becomes null, while a number or boolean title rejects the item.
        val title = when (o["title"]) { JsonNull -> null; else -> string(o, "title") ?: return null }
        val descriptor = when (o["descriptor"]) {
            JsonNull -> null
            else -> {
                val d = o["descriptor"] as? JsonObject ?: return null
                if (decodeDescriptor(d.toString()) == null) return null
                d.toString()
            }
        }
        // A deleted item must have both title and descriptor null, and a live item needs a valid
        // title and a descriptor.
        if (deleted) {
            if (title != null || descriptor != null) return null
        } else {
            if (title == null || !ComparisonDescriptorCodec.validTitle(title) || descriptor == null) return null
        }
        // Feed items need seq and revision of at least 1, whereas push results allow revision 0.
        val seq = safeLong(o, "seq")?.takeIf { it > 0 } ?: return null
        val revision = safeLong(o, "revision")?.takeIf { it > 0 } ?: return null
        val updated = safeLong(o, "updatedAtMs") ?: return null
        return FeedItem(seq, projectId, revision, deleted, title, descriptor, updated, receipt)
    }

    private fun decodeReceipt(element: JsonElement): ComparisonRetirementReceipt? {
        val o = element as? JsonObject ?: return null
        if (!o.keys.containsAll(setOf("originId", "sourceProjectId", "destinationId"))) return null
        // originId must be non-blank and at most 512 UTF-8 bytes.
        val origin = string(o, "originId")?.takeIf { it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= 512 } ?: return null
        val source = string(o, "sourceProjectId")?.takeIf { DemoIds.demo(it) } ?: return null
        // The destinationId key is required, but its value may be JSON null.
        val destination = when (o["destinationId"]) {
            JsonNull -> null
            else -> string(o, "destinationId")?.takeIf { DemoIds.demo(it) } ?: return null
        }
        return ComparisonRetirementReceipt(origin, source, destination)
    }
    /**
     * Public, and both decoders call it on the re-serialized text of a descriptor object.
     */
    fun decodeDescriptor(text: String): ComparisonDescriptor? {
        val item = ComparisonDescriptorCodec.decode(text) ?: return null
        // Demo versions must stay within the JSON-safe integer range.
        if (item.sources.any { it is ComparisonRef.Demo && it.version > 9_007_199_254_740_991L })
            return null
        return item
    }

    /** Strict continuity receipt; fromAccountId must differ from the expected account. */
    fun decodeContinuity(
        text: String,
        expectedAccount: String,
        receiptId: String,
    ): AccountContinuityReceipt? {
        if (text.toByteArray(Charsets.UTF_8).size > 4_096) return null
        val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // The key set must match exactly, so one extra or missing key rejects the receipt.
        if (o.keys != setOf(
                "v", "account", "receiptId", "fromAccountId", "toAccountId",
                "deviceId", "fromBindingVersion", "toBindingVersion",
            )) return null
        // The receiptId must equal the caller's value and also match acr_ followed by 32 lowercase
        // hex digits.
        if (string(o, "v") != "saved-comparisons-v1" ||
            string(o, "account") != expectedAccount ||
            string(o, "toAccountId") != expectedAccount ||
            string(o, "receiptId") != receiptId ||
            !validContinuityReceiptId(receiptId)) return null
        val source = string(o, "fromAccountId")?.takeIf {
            it.isNotBlank() && it != expectedAccount && it.toByteArray(Charsets.UTF_8).size <= 512
        } ?: return null
        val device = string(o, "deviceId")?.takeIf {
            it.matches(Regex("""[A-Za-z0-9_.-]{1,128}"""))
        } ?: return null
        val from = safeLong(o, "fromBindingVersion") ?: return null
        val to = safeLong(o, "toBindingVersion") ?: return null
        // Binding versions must start at 1 or above and strictly increase: from 3 to 3 is
        // rejected, while from 3 to 4 is accepted.
        if (from < 1 || to <= from) return null
        return AccountContinuityReceipt(receiptId, device, source, expectedAccount, from, to)
    }

    internal fun validContinuityReceiptId(value: String): Boolean =
        CONTINUITY_RECEIPT_ID.matches(value)

    /**
     * Quoted numbers, fractions and negatives all give null. For example, "5" fails the isString
     * check and 5.5 fails longOrNull, and the top bound excludes 2^53.
     */
    private fun safeLong(o: JsonObject, name: String): Long? {
        val p = o[name] as? JsonPrimitive ?: return null
        if (p.isString) return null
        val v = p.longOrNull ?: return null
        return v.takeIf { it in 0L until 9_007_199_254_740_992L }
    }
    private fun string(o: JsonObject, name: String): String? =
        (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun bool(o: JsonObject, name: String): Boolean? {
        val p = o[name] as? JsonPrimitive ?: return null
        if (p.isString) return null
        // Only the unquoted literals true and false are accepted; the string "true" gives null.
        return when (p.content) { "true" -> true; "false" -> false; else -> null }
    }
}
