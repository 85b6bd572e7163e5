/*
 * Builds the share request body and strictly parses the share, status, stop and code responses.
 * The share, status and stop replies go through obj, which needs a JSON object whose v field is
 * the string day-summary-v1; a missing or mistyped field then throws through error or require.
 * decodeCode instead returns null on any problem. The str and bool helpers refuse strings posing
 * as booleans and non-strings posing as text.
 */
package video.pose.app.summary

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 共有 API の JSON と、アプリ内の平文値とを相互に変換する。 */
object SummaryShareWire {
  private val json = Json { ignoreUnknownKeys = true; isLenient = false }
  /**
   * Tokens are exactly 32 characters from the URL-safe base64 alphabet.
   */
  private val TOKEN = Regex("[A-Za-z0-9_-]{32}")
  private val CODE = Regex("[a-z0-9_]{1,64}")

  fun encode(group: String, dayStartMs: Long): String {
    // An empty group, a group over 512 characters, or a dayStartMs of zero or less throws
    // IllegalArgumentException.
    require(group.isNotEmpty() && group.length <= 512) { "group" }
    require(dayStartMs > 0) { "day" }
    return buildJsonObject {
      put("v", "day-summary-v1")
      put("group", group)
      put("dayStartMs", dayStartMs)
    }.toString()
  }

  /**
   * A created field that is missing or not a JSON boolean counts as false.
   */
  fun decodeShare(text: String): SummaryShareLink =
      obj(text).let { link(it, bool(it["created"]) ?: false) }

  fun decodeStatus(text: String): SummaryShareStatus {
    val root = obj(text)
    val shared = bool(root["shared"]) ?: error("shared")
    // When shared is false, token and url are never read, so a reply without them is accepted.
    return SummaryShareStatus(if (shared) link(root, false) else null)
  }

  /** `stopped` は JSON boolean のときだけ受け付ける。 */
  fun decodeStop(text: String): Boolean = bool(obj(text)["stopped"]) ?: error("stopped")

  /** `code` が文字列で形式に合うときだけ返す。解析に失敗したときも null。 */
  fun decodeCode(text: String): String? =
      runCatching { (json.parseToJsonElement(text) as? JsonObject)?.get("code") as? JsonPrimitive }
          .getOrNull()
          ?.takeIf { it.isString }
          ?.content
          ?.takeIf(CODE::matches)

  /**
   * Non-object JSON throws IllegalStateException and a wrong or missing version throws
   * IllegalArgumentException; malformed text throws from the parser itself.
   */
  private fun obj(text: String): JsonObject =
      ((json.parseToJsonElement(text) as? JsonObject) ?: error("object"))
          .also { require((it["v"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content == "day-summary-v1") { "version" } }

  private fun link(root: JsonObject, created: Boolean): SummaryShareLink {
    val token = str(root, "token")
    val url = str(root, "url")
    // token の形式と、url がその token を指す https URL であることを確かめる。
    require(
        TOKEN.matches(token) &&
            url.startsWith("https://") &&
            url.endsWith("/s/$token")) {
      "link"
    }
    // For a 32-character token t, a url ending in /s/t passes, while a trailing slash or an
    // appended query fails.
    return SummaryShareLink(token, url, created)
  }
  private fun str(root: JsonObject, key: String) =
      (root[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error(key)
  // 文字列の primitive は boolean として読まない。
  private fun bool(element: JsonElement?): Boolean? =
      (element as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
}
