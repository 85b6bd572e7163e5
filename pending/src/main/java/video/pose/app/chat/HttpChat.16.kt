package video.pose.app.chat

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * HTTP 传输层。传输不做安全决定：代码（除可重试的 `rate_limited` /
 * `not_ready` / `pin_limit`）一律折成 [ChatAnswer.Unavailable]，由调用侧停留 /
 * 丢弃 / 拒绝；服务端语义在服务端，客户端不按失败原因选安全动作。
 */
class HttpChat(
    private val baseUrl: String,
    private val http: ChatHttp,
) : ChatRemote {
    /**
     * 上次服务端公告的能力（null = 从未收到）。
     */
    @Volatile
    private var serverCaps: Set<String>? = null

    /**
     * An empty set means the server announced no caps. That is different from null, which means
     * none were ever received.
     */
    override val caps: Set<String>?
        get() = serverCaps

    /** 执行 [block]；任何异常都折成 [ChatAnswer.Unavailable]。 */
    private fun <T> parse(block: () -> T): ChatAnswer<T> = runCatching(block).fold(
        onSuccess = { ChatAnswer.Value(it) },
        onFailure = { ChatAnswer.Unavailable },
    )

    private fun body(bytes: ByteArray): JsonObject {
        val s = String(bytes, Charsets.UTF_8)
        // Decoding UTF-8 silently swaps malformed bytes for U+FFFD, so any replacement character
        // makes the body fail to parse instead of being read leniently. A body that really
        // contains an encoded U+FFFD is rejected too.
        require('\uFFFD' !in s) { "replacement character" }
        return Json.parseToJsonElement(s) as? JsonObject ?: throw IllegalArgumentException("not an object")
    }

    /** 响应体里的 `code`。非 JSON / 无该字段 → null。 */
    private fun code(body: ByteArray): String? = try {
        ((Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject)
            ?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content
    } catch (e: Throwable) {
        null
    }

    /**
     * URLEncoder does form encoding and turns spaces into '+'. A literal '+' becomes %2B, so this
     * replacement only touches spaces.
     */
    private fun String.query(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    private fun groupState(root: JsonObject): ChatGroupState {
        // 响应里带 `caps` 数组时更新能力集。
        (root["caps"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?.let { serverCaps = it.toSet() }
        // Caps are stored before the rest is parsed, so they stay updated even when groupStateOf
        // then throws.
        return groupStateOf(root)
    }

    /** 解析群状态体（不处理 `caps`）。 */
    private fun groupStateOf(root: JsonObject): ChatGroupState {
        // The invite is optional, but when it is present its code is required.
        val invite = root["invite"] as? JsonObject
        return ChatGroupState(
            group = root.string("group"),
            generation = root.count("generation"),
            me = member(root.obj("me")),
            members = root.array("members").map { (it as? JsonObject ?: throw IllegalArgumentException("member")).let(::member) },
            memberships = root.array("memberships").map { (it as? JsonObject ?: throw IllegalArgumentException("membership")).let(::membership) },
            inviteCode = invite?.string("code"),
            inviteExpiresAt = invite?.countOrNull("expiresAt"),
            inviteToken = invite?.stringOrNull("token"),
            rosterAt = root.count("rosterAt"),
            groupName = root.stringOrNull("name"),
            ownerLabel = root.stringOrNull("ownerLabel"),
            formerDevices = ((root["former"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                // Former entries missing device or publicSpki are skipped one by one instead of
                // failing the whole state.
                ChatFormer(
                    o.stringOrNull("device") ?: return@mapNotNull null,
                    o.stringOrNull("publicSpki") ?: return@mapNotNull null,
                    ChatAccounts.parse(o.stringOrNull("account")),
                )
            },
            archived = root.flag("archived"),
            archivedAt = root.countOrNull("archivedAt")?.takeIf { it >= 0 },
            hiddenByClient = root.flag("hidden"),
        )
    }

    /** 布尔：**显式 JSON 布尔为权威**；缺失/畸形退 false。 */
    private fun JsonObject.flag(name: String): Boolean =
        (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

    /**
     * device and role are required. A bad member throws, and through the members map that fails
     * the whole group state.
     */
    private fun member(o: JsonObject): ChatMember = ChatMember(
        o.string("device"), o.string("role"), o.stringOrNull("personName"), o.stringOrNull("publicSpki"),
        deviceTitle = o.stringOrNull("phoneName"),
        deviceModel = o.stringOrNull("model"),
        personName = o.stringOrNull("person")?.trim()?.take(80)?.takeIf { it.isNotEmpty() },
        // 负值丢弃。
        seenAgoMs = o.countOrNull("seenAgoMs")?.takeIf { it >= 0 },
        cameraConsent = if (o.containsKey("cameraOk")) o.boolean("cameraOk") else null,
        cameraRevision = if (o.containsKey("cameraRevision")) o.revision("cameraRevision") else null,
        // 缺字段 → null。
        keyState = if (o.containsKey("keyState")) o.string("keyState") else null,
        // 坏值降级为 null，不影响成员解析。
        cameraAccess = (o["cameraAccess"] as? JsonObject)?.let { runCatching { cameraAccessWire(it) }.getOrNull() },
        // 坏值整体丢，不影响成员解析。
        local = memberLocal(o["local"]),
        account = ChatAccounts.parse(o.stringOrNull("account")),
    )

    /**
     * 成员自述所在地。形状不对的段整段丢，不抛——它是装饰，坏值丢是降级不是故障。
     */
    private fun memberLocal(e: JsonElement?): MemberLocal? {
        val o = e as? JsonObject ?: return null
        val tz = (o["tz"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotBlank() && it.length <= 64 }
        // 字符串截取为展示名（≤80），空串/非字符串的段整个丢弃。
        val place = (o["place"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
            val p = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@mapNotNull null
            val label = p.trim().take(80)
            label.takeIf { it.isNotEmpty() }?.let { k to it }
        }?.toMap()?.takeIf { it.isNotEmpty() }
        // MemberLocal is built only when at least one of tz or place survived.
        return if (tz == null && place == null) null else MemberLocal(tz = tz, place = place)
    }

    private fun cameraAccessWire(o: JsonObject): CameraAccessWire {
        val mode = o.string("mode")
        require(mode == "ALL" || mode == "SELECTED") { "mode" }
        val entries = o.array("allowed").map {
            (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content ?: throw IllegalArgumentException("allowed")
        }
        // Duplicate entries are rejected, and ALL must come with an empty list. Sorting below
        // makes the result independent of wire order.
        require(entries.toSet().size == entries.size && (mode == "SELECTED" || entries.isEmpty())) { "allowed" }
        return CameraAccessWire(
            mode = mode,
            allowed = entries.sorted(),
            revision = o.revision("revision"),
        )
    }

    private fun cameraPreference(o: JsonObject) = o.boolean("camera") to o.revision("cameraRevision")

    /** `0..2^53-1` digit string. Missing/malformed/oversized is unusable and never truncates. */
    private fun JsonObject.revision(name: String): Long {
        // Only bare JSON numbers count. A quoted "5" is rejected here.
        val primitive = (this[name] as? JsonPrimitive)?.takeIf { !it.isString } ?: throw IllegalArgumentException(name)
        val raw = primitive.content
        // This rejects signs, decimals, exponents and JSON null (content "null"). An empty content
        // passes this check but then fails in toLong, and so does a digit run too long for a Long.
        if (!raw.all(Char::isDigit)) throw IllegalArgumentException(name)
        val value = raw.toLong()
        // 9_007_199_254_740_991 is 2^53-1, the largest integer a JSON number read as a double
        // keeps exactly. Larger values fail rather than being clamped.
        if (value > 9_007_199_254_740_991L) throw IllegalArgumentException(name)
        return value
    }

    private fun membership(o: JsonObject) = ChatMembership(
        o.string("group"), o.string("role"), o.stringOrNull("personName"),
        o.stringOrNull("groupName"), o.countOrNull("latestSeq") ?: 0L, o.stringOrNull("ownerLabel"),
        o.flag("archived"), o.flag("hidden"),
    )

    /**
     * `channel_archived` → 每条都标 `channel_archived`；`pin_limit` → pin 消息标 `pin_limit`，
     * 其余标 `rate_limited`；其他码 → [ChatAnswer.Unavailable]。
     */
    private fun archivedResults(bytes: ByteArray, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> =
        when (code(bytes)) {
            "channel_archived" -> ChatAnswer.Value(messages.map {
                ChatPushResult(it.id, null, code = "channel_archived")
            })
            "pin_limit" -> ChatAnswer.Value(messages.map {
                // An envelope that fails to decode counts as not a pin, so it is marked
                // rate_limited.
                val isPin = runCatching { ChatEnvelope.decodeEnvelope(it.envelope).kind == "pin" }.getOrDefault(false)
                ChatPushResult(it.id, null, code = if (isPin) "pin_limit" else "rate_limited")
            })
            else -> ChatAnswer.Unavailable
        }
}
