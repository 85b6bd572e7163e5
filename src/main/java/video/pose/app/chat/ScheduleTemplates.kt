/*
 * Builds, validates and serializes reusable schedule templates and the JSON used to sync them. New
 * templates get random ids that validId checks, problem vets user edits, and snapshot turns a
 * template into a dated Schedule. Sync reads pages of templates with parsePage, sends batches of
 * Op through pushBody, and matches the server's reply to those ops with parseResults. The parsers
 * reject the whole input with null when a required field is missing or malformed, rather than
 * returning part of it.
 */
package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import video.pose.app.chat.ChatSchedule.Activity
import video.pose.app.chat.ChatSchedule.Schedule
import video.pose.app.chat.ChatSchedule.Type
import video.pose.core.crypto.Crypto

/**
 * User-owned reusable [ChatSchedule] templates and their sync wire format.
 */
object ScheduleTemplates {

  const val MAX_LIVE = 100
  /**
   * Upper bound on a template name, checked on the trimmed name in problem and on the raw wire
   * name in parseTemplate.
   */
  const val MAX_NAME = 80
  const val MAX_OPS = 20

  /** A new random template id: `t_` followed by 16 hex digits. */
  fun newId(): String =
      "t_" + Crypto.randomBytes(8).joinToString("") { "%02x".format(it) }

  /**
   * Matches exactly what newId produces, 8 random bytes as 16 lowercase hex digits after t_, so
   * BUILTIN_ID never passes this check when read from the wire.
   */
  private val ID_PATTERN = Regex("^t_[0-9a-f]{16}$")
  fun validId(id: String): Boolean = ID_PATTERN.matches(id)

  /** Reserved id of the first-party starter template built by [builtin]. */
  const val BUILTIN_ID = "builtin:progression"

  /** The first-party starter template, built from localized labels. */
  fun builtin(names: BuiltinNames = BuiltinNames.EN): ScheduleTemplate = ScheduleTemplate(
      BUILTIN_ID,
      names.template,
      listOf(
          Activity(names.kickoff, 20, Type.COACH),
          Activity(names.practice, 40, Type.PRACTICE),
          Activity(names.feedback1, 20, Type.COACH),
          Activity(names.practice, 40, Type.PRACTICE),
          Activity(names.feedback2, 20, Type.COACH),
          Activity(names.practice, 40, Type.PRACTICE),
          Activity(names.ending, 15, Type.COACH),
      ),
  )

  /** A named plan copy with trimmed names, starting at [startMs] in [tz]. */
  fun snapshot(template: ScheduleTemplate, startMs: Long, tz: String): Schedule = Schedule(
      template.name.trim(),
      startMs,
      tz,
      template.activities.map { it.copy(name = it.name.trim()) },
  )

  /** The first invalid field ("name" or "activities"), or null if the template is valid. */
  fun problem(name: String, activities: List<Activity>): String? {
    // The name is trimmed before the length check, the same way snapshot trims it when storing.
    if (!ChatSchedule.boundedText(name.trim(), MAX_NAME)) return "name"
    if (activities.size !in 1..ChatSchedule.MAX_ACTIVITIES) return "activities"
    // The builtin template totals 195 minutes (20+40+20+40+20+40+15), which this cap is applied to
    // like any user template.
    if (activities.sumOf { it.minutes } > ChatSchedule.MAX_TOTAL_MINUTES) return "activities"
    activities.forEach {
      // Each trimmed activity is encoded to its wire body and parsed back, so only activities that
      // parseActivity accepts pass.
      val normalized = it.copy(name = it.name.trim())
      if (ChatSchedule.parseActivity(ChatSchedule.activityBody(normalized)) == null) return "activities"
    }
    return null
  }

  /**
   * maxSeq is the largest seq among the page's entries, or 0 when the page is empty; next is the
   * cursor for the following page, or null when there is none.
   */
  data class Page(val templates: List<ScheduleTemplate>, val maxSeq: Long, val next: Long?)

  data class Op(
      val opId: String,
      val id: String,
      val baseRevision: Long,
      val name: String,
      val activities: List<Activity>,
      val deleted: Boolean,
  )

  data class OpResult(val opId: String, val template: ScheduleTemplate?, val error: String?) {
    /**
     * A result can carry an error, a template or both; it counts as ok only with a template and no
     * error.
     */
    val ok: Boolean get() = error == null && template != null
  }

  /** A template from its wire object, or null if any field is missing or invalid. */
  internal fun parseTemplate(element: JsonElement?): ScheduleTemplate? {
    val body = element as? JsonObject ?: return null
    val id = (body["id"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        ?.takeIf(::validId) ?: return null
    val name = (body["name"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        ?.takeIf { ChatSchedule.boundedText(it, MAX_NAME) } ?: return null
    val activities = (body["activities"] as? JsonArray)
        ?.map { item -> ChatSchedule.parseActivity(item) ?: return null } ?: return null
    // The revision must be an unquoted number of at least 0; a quoted "3" is rejected.
    val revision = (body["revision"] as? JsonPrimitive)?.takeIf { !it.isString }
        ?.content?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
    // deleted must be a JSON boolean; a string such as "true" is rejected.
    val deleted = (body["deleted"] as? JsonPrimitive)?.takeIf { !it.isString }
        ?.booleanOrNull ?: return null
    return ScheduleTemplate(id, name, activities, revision, deleted)
  }

  internal fun parsePage(text: String): Page? = try {
    val body = Json.parseToJsonElement(text).jsonObject
    var maxSeq = 0L
    val templates = (body["templates"] as? JsonArray)?.map { item ->
      val seq = ((item as? JsonObject)?.get("seq") as? JsonPrimitive)
          ?.takeIf { !it.isString }?.content?.toLongOrNull() ?: return null
      maxSeq = maxOf(maxSeq, seq)
      parseTemplate(item) ?: return null
    } ?: return null
    val next = body["next"]
    val nextSeq = when {
      // An absent or null next marks the last page, while a quoted or non-primitive cursor rejects
      // the page.
      next == null || next is JsonNull -> null
      next !is JsonPrimitive || next.isString -> return null
      else -> next.content.toLongOrNull() ?: return null
    }
    Page(templates, maxSeq, nextSeq)
  } catch (e: Throwable) { null }

  internal fun pushBody(ops: List<Op>): String = buildJsonObject {
    put("ops", buildJsonArray {
      ops.forEach { op ->
        add(buildJsonObject {
          put("activities", activitiesJson(op.activities))
          put("baseRevision", JsonPrimitive(op.baseRevision))
          put("deleted", JsonPrimitive(op.deleted))
          put("id", JsonPrimitive(op.id))
          put("name", JsonPrimitive(op.name))
          put("opId", JsonPrimitive(op.opId))
        })
      }
    })
  }.toString()

  internal fun parseResults(text: String, ops: List<Op>): List<OpResult>? = try {
    val root = Json.parseToJsonElement(text)
    // The reply may be either {"results": [...]} or a bare array.
    val arr = ((if (root is JsonObject) root["results"] else root) as? JsonArray) ?: return null
    val results = arr.map { item ->
      val obj = item as? JsonObject ?: return null
      val opId = (obj["opId"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null
      val error = (obj["error"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
      val template = parseTemplate(obj["template"])
      // An entry with neither an error string nor a valid template rejects the entire reply.
      if (error == null && template == null) return null
      OpResult(opId, template, error)
    }
    // Results must line up one-to-one with the sent ops, in the same order and by opId; otherwise
    // the reply is discarded.
    if (results.size != ops.size || results.indices.any { results[it].opId != ops[it].opId }) null else results
  } catch (e: Throwable) { null }

  /**
   * Uses the same activityBody encoding that problem checks, so pushed activities match what was
   * validated.
   */
  internal fun activitiesJson(activities: List<Activity>): JsonArray =
      JsonArray(activities.map(ChatSchedule::activityBody))
}
