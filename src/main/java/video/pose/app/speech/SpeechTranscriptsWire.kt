/*
 * Builds the JSON request bodies for transcript queries, retries and principal-bound repeat
 * requests, and decodes the service's responses strictly. Every decoder first passes the raw text
 * through body, then checks the envelope keys and the version tag. Item decoding rebuilds each
 * source, requires it to equal the source the caller asked for, and ties the presence of text to
 * the status. The string and count helpers reject wrong JSON types, so a quoted number or a
 * bare-number identifier fails. Every rejection surfaces as IllegalArgumentException, except in
 * decodeCode, which returns null instead.
 */
package video.pose.app.speech

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.app.media.HttpReplayManifest

object SpeechTranscriptsWire {
  private val json = Json {
    ignoreUnknownKeys = false
    isLenient = false
  }

  /*
   * Encodes the transcript query for 1 to 20 sources. The byte count is
   * measured on the finished UTF-8 text.
   */
  fun encodeQuery(sources: List<SpeechSource>): String {
    // An empty list or 21 sources fails here, before any JSON is built.
    require(sources.isNotEmpty() && sources.size <= 20) { "source count" }
    // The 32,768 limit is checked after serialization and counts UTF-8 bytes, so a character
    // outside ASCII uses 2 to 4 bytes of the budget.
    return buildJsonObject {
      put("v", "speech-transcripts-v1")
      putJsonArray("sources") { sources.forEach { add(sourceJson(it)) } }
    }.toString().also { require(it.toByteArray(Charsets.UTF_8).size <= 32_768) { "query bytes" } }
  }

  /*
   * Encodes one source for a retry request. There is no endpoint-like or
   * command field.
   */
  fun encodeRetry(source: SpeechSource): String = buildJsonObject {
    put("v", "speech-transcripts-v1")
    put("source", sourceJson(source))
  }.toString()

  /*
   * Wraps the same source together with a request id and the principal's
   * identity and binding version.
   */
  fun encodeAgain(source: SpeechSource, requestId: String, principal: SpeechPrincipal): String {
    require(REQUEST_ID.matches(requestId)) { "request id" }
    // The upper bound 2^53 − 1 (9,007,199,254,740,991) is the largest integer a double holds
    // exactly, so the value survives JSON readers that use doubles.
    require(
      idText(principal.deviceId) && idText(principal.accountId) &&
        principal.bindingVersion in 1..((1L shl 53) - 1),
    ) { "principal" }
    return buildJsonObject {
      put("v", "speech-transcripts-v1")
      put("source", sourceJson(source))
      put("requestId", requestId)
      put(
        "principal",
        buildJsonObject {
          put("deviceId", principal.deviceId)
          put("accountId", principal.accountId)
          put("bindingVersion", principal.bindingVersion)
        },
      )
    }.toString()
  }

  /*
   * Decodes a principal response. The envelope and the principal's field set
   * must match exactly; identities and the binding version are checked too.
   */
  fun decodePrincipal(text: String): SpeechPrincipal {
    val root = body(text)
    // Exact set equality: one extra top-level key rejects the response, unlike decodeItems, which
    // only requires its keys to be present.
    require(root.keys == setOf("principal")) { "principal envelope" }
    val value = root["principal"] as? JsonObject ?: throw IllegalArgumentException("principal")
    require(value.keys == setOf("deviceId", "accountId", "bindingVersion")) { "principal fields" }
    val deviceId = value.string("deviceId")
    val accountId = value.string("accountId")
    require(idText(deviceId) && idText(accountId)) { "principal identity" }
    // count rejects negatives and quoted numbers; the range check then also rejects 0 and anything
    // above 2^53 − 1.
    val bindingVersion = value.count("bindingVersion")
    require(bindingVersion in 1..((1L shl 53) - 1)) { "binding version" }
    return SpeechPrincipal(deviceId, accountId, bindingVersion)
  }

  /**
   * The key sets written here are the exact sets decodeSource demands for each kind. A field added
   * on one side only makes round-tripped sources fail to decode.
   */
  internal fun sourceJson(source: SpeechSource): JsonObject = when (source) {
    is SpeechSource.Chat -> buildJsonObject {
      put("kind", "chat")
      put("group", source.group)
      put("generation", source.generation)
      put("messageId", source.messageId)
    }
    is SpeechSource.Voiceover -> buildJsonObject {
      put("kind", "voiceover")
      put("riderId", source.riderId)
      put("sessionId", source.sessionId)
      put("runId", source.runId)
      put("voiceoverId", source.voiceoverId)
    }
    is SpeechSource.Annotation -> buildJsonObject {
      put("kind", "annotation")
      put("riderId", source.riderId)
      put("sessionId", source.sessionId)
      put("runId", source.runId)
      put("markId", source.markId)
    }
  }

  /*
   * Items must answer the requested sources one to one, in the same order.
   */
  fun decodeItems(text: String, requested: List<SpeechSource>): List<SpeechItem> {
    val root = body(text)
    // containsAll allows extra top-level keys; only v and items are required.
    require(root.keys.containsAll(setOf("v", "items"))) { "fields" }
    require(root.string("v") == "speech-transcripts-v1") { "version" }
    val items = root["items"] as? JsonArray ?: throw IllegalArgumentException("items")
    // Items are matched by index, so two swapped items fail the identity check in item even when
    // the counts agree.
    require(items.size == requested.size) { "items" }
    return items.mapIndexed { i, element ->
      val item = element as? JsonObject ?: throw IllegalArgumentException("item")
      item(item, requested[i])
    }
  }

  /*
   * Decodes the single item of a retry response. It goes through the same
   * source, status, text, identity and count validation as [decodeItems].
   */
  fun decodeRetry(text: String, requested: SpeechSource): SpeechItem {
    val root = body(text)
    require(root.keys.containsAll(setOf("v", "item"))) { "fields" }
    require(root.string("v") == "speech-transcripts-v1") { "version" }
    val item = root["item"] as? JsonObject ?: throw IllegalArgumentException("item")
    return item(item, requested)
  }

  /*
   * Non-throwing: returns the response's `code` when it is a token, and null
   * for any other input.
   */
  fun decodeCode(text: String): String? = runCatching {
    // This skips the body checks and runs entirely inside runCatching. {"code":"rate_limited"}
    // gives "rate_limited"; {"code":"Rate"} (uppercase) and {"code":5} (not a string) give null.
    val root = Json.parseToJsonElement(text) as? JsonObject
    (root?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { TOKEN.matches(it) }
  }.getOrNull()

  /*
   * Only READY rows carry text; every other status requires an explicit null.
   */
  private fun item(o: JsonObject, requested: SpeechSource): SpeechItem {
    // Extra keys on an item are tolerated; the five ITEM_KEYS must all be present.
    require(o.keys.containsAll(ITEM_KEYS)) { "item fields" }
    val source = decodeSource(o["source"] as? JsonObject ?: throw IllegalArgumentException("source"))
    require(source == requested) { "identity" }
    val status = SpeechStatus.of(o.string("status")) ?: throw IllegalArgumentException("status")
    // The text key is required even for statuses without text; for those it must be an explicit
    // JSON null.
    val textValue = o["text"] ?: throw IllegalArgumentException("text")
    val text = when (status) {
      SpeechStatus.READY -> {
        val value = (textValue as? JsonPrimitive)?.takeIf { it.isString }?.content
          ?: throw IllegalArgumentException("text")
        // READY text must be a non-empty string that passes wellFormed and is at most 65,536 UTF-8
        // bytes.
        require(value.isNotEmpty() && wellFormed(value) && value.toByteArray(Charsets.UTF_8).size <= 65_536) {
          "text"
        }
        value
      }
      else -> {
        require(textValue is JsonNull) { "text null" }
        null
      }
    }
    // version and updatedAtMs must be non-negative integer JSON numbers.
    return SpeechItem(source, status, text, o.count("version"), o.count("updatedAtMs"))
  }

  /**
   * The kind is read before the key check, so an unknown kind fails as "kind" rather than as a
   * field mismatch.
   */
  internal fun decodeSource(o: JsonObject): SpeechSource = when (o.string("kind")) {
    "chat" -> {
      require(o.keys == setOf("kind", "group", "generation", "messageId")) { "chat fields" }
      val group = o.string("group")
      val generation = o.count("generation")
      // The generation must be at least 1. The encoder writes it without this check.
      require(generation >= 1) { "generation" }
      SpeechSource.Chat(group, generation, o.string("messageId"))
    }
    "voiceover" -> {
      require(o.keys == setOf("kind", "riderId", "sessionId", "runId", "voiceoverId")) { "voiceover fields" }
      SpeechSource.Voiceover(o.string("riderId"), o.string("sessionId"), o.string("runId"), o.string("voiceoverId"))
    }
    "annotation" -> {
      require(o.keys == setOf("kind", "riderId", "sessionId", "runId", "markId")) { "annotation fields" }
      SpeechSource.Annotation(o.string("riderId"), o.string("sessionId"), o.string("runId"), o.string("markId"))
    }
    else -> throw IllegalArgumentException("kind")
  }

  private fun body(text: String): JsonObject {
    // The text checks and the duplicate-key scan run on the raw text, before any parsing.
    require(!text.contains('\uFFFD')) { "replacement character" }
    require(wellFormed(text)) { "utf16" }
    HttpReplayManifest.uniqueKeys(text)
    // Wrapping parser failures keeps every decode rejection an IllegalArgumentException.
    val root = try {
      Json.parseToJsonElement(text)
    } catch (failure: Exception) {
      throw IllegalArgumentException("json", failure)
    }
    return root as? JsonObject ?: throw IllegalArgumentException("not an object")
  }

  private fun JsonObject.string(name: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.also {
      require(wellFormed(it)) { name }
    } ?: throw IllegalArgumentException(name)

  private fun JsonObject.count(name: String): Long {
    // A quoted "3" is rejected here. longOrNull then rejects 1.5 and values outside Long, and a
    // value of -1 fails the check below.
    val primitive = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }
      ?: throw IllegalArgumentException(name)
    val value = primitive.longOrNull ?: throw IllegalArgumentException(name)
    require(value >= 0) { name }
    return value
  }

  private val ITEM_KEYS = setOf("source", "status", "text", "updatedAtMs", "version")
  /**
   * The code token is 1 to 64 characters of lowercase letters, digits and underscores;
   * "rate_limited" matches, "Rate-Limit" does not.
   */
  private val TOKEN = Regex("[a-z0-9_]{1,64}")
}
