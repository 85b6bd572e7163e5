package video.pose.app.chat

import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Builds and validates the two structured payloads exchanged in chat:
// schedules and reschedule overlays. Every parser returns null on any
// deviation from the expected shape.
object ChatSchedule {
    enum class Type(val code: String) {
        COACH("c"),
        PRACTICE("p");

        companion object {
            /**
             * A null or unknown code returns null, because no entry's code matches it.
             */
            fun of(code: String?): Type? = entries.find { it.code == code }
        }
    }

    /** One block of the day, abbreviated keys as on the wire (n / m / t). */
    data class Activity(
        val name: String,
        val minutes: Int,
        val type: Type,
    )

    /** A full schedule document. */
    data class Schedule(
        val title: String,
        val startMs: Long,
        val tz: String,
        val activities: List<Activity>,
    )

    /**
     * A reschedule overlay alters an already-delivered schedule by `id`.
     */
    data class Reschedule(
        val id: String,
        val schedule: Schedule,
        val cancelled: Boolean,
    )

    // Bounds that lift, nothing unbounded a hostile payload can size memory with.
    const val MAX_TITLE = 80
    const val MAX_ACTIVITY_NAME = 60
    const val MAX_TZ = 64
    const val MAX_ACTIVITIES = 30
    const val MAX_ACTIVITY_MINUTES = 600
    const val MAX_TOTAL_MINUTES = 1440

    // An `m_`-prefixed message id; the only shape a reschedule may address.
    private val MESSAGE = Regex("^m_[0-9a-f]{16}$")

    // Valid schedule: exactly these top-level keys, no more, no fewer.
    private val SCHEDULE_KEYS = setOf("title", "startMs", "tz", "activities")
    // Activity: all three keys are required.
    private val ACTIVITY_KEYS = setOf("n", "m", "t")
    // Valid reschedule: the schedule keys plus the target id and a required cancelled flag.
    private val RESCHEDULE_KEYS = setOf("id", "startMs", "tz", "title", "activities", "cancelled")
    // Plausibility only: one to four slash-separated segments.
    // ZoneId.of() is the real check, run inside validTz.
    private val TZ_PATTERN = Regex("^[A-Za-z0-9_+\\-]+(?:/[A-Za-z0-9_+\\-]+){0,3}$")

    /** An activity's wire object — built the same way everywhere, so there is one place it can drift. */
    fun activityBody(activity: Activity): JsonObject = buildJsonObject {
        put("m", activity.minutes)
        put("n", activity.name)
        put("t", activity.type.code)
    }

    private fun activitiesBody(activities: List<Activity>): JsonArray =
        JsonArray(activities.map { activityBody(it) })

    /** A schedule's wire document. */
    fun scheduleBody(schedule: Schedule): JsonObject = buildJsonObject {
        put("activities", activitiesBody(schedule.activities))
        put("startMs", schedule.startMs)
        put("title", schedule.title)
        put("tz", schedule.tz)
    }

    /** A reschedule overlay's wire document; `cancelled` is always explicit, never implied by absence. */
    fun rescheduleBody(target: String, schedule: Schedule, cancelled: Boolean): JsonObject = buildJsonObject {
        put("activities", activitiesBody(schedule.activities))
        put("cancelled", cancelled)
        put("id", target)
        put("startMs", schedule.startMs)
        put("title", schedule.title)
        put("tz", schedule.tz)
    }

    /**
     * JsonNull and numbers are not strings, so both give null here.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // A bare, unfractioned digit string — never a float, "1e9", whitespace, or a sign.
    private fun JsonObject.exactLong(key: String): Long? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        // A quoted number such as "123" is rejected; only a bare JSON number counts.
        if (primitive.isString) return null
        val text = primitive.content
        // At most 16 digits keeps the value below 10^16, far inside Long, so toLongOrNull cannot
        // overflow; the tighter 2^53-1 cap is applied by the caller.
        if (text.isEmpty() || !text.all { it.isDigit() } || text.length > 16) return null
        return text.toLongOrNull()
    }

    // True for non-blank, well-formed, trimmed text within `max` codepoints.
    internal fun boundedText(value: String, max: Int): Boolean =
        ChatEnvelope.isWellFormedUtf16(value) &&
            value == value.trim() &&
            value.codePointCount(0, value.length) in 1..max

    // Plausibility first so an implausible id never reaches the loader;
    // ZoneId.of() then validates the id itself.
    fun validTz(tz: String): Boolean {
        // Length and pattern run first, so an oversized or odd string never reaches the regex or
        // the zone lookup.
        if (tz.isEmpty() || tz.length > MAX_TZ || !TZ_PATTERN.matches(tz)) return false
        // An unknown region makes ZoneId.of throw, which runCatching turns into false.
        return runCatching { ZoneId.of(tz) }.isSuccess
    }

    fun parseActivity(body: JsonElement): Activity? {
        val o = body as? JsonObject ?: return null
        if (o.keys != ACTIVITY_KEYS) return null
        val name = o.string("n")?.takeIf { boundedText(it, MAX_ACTIVITY_NAME) } ?: return null
        // The range is checked while the value is still a Long, so the toInt below cannot
        // truncate.
        val minutes = o.exactLong("m")?.takeIf { it in 1..MAX_ACTIVITY_MINUTES } ?: return null
        val type = Type.of(o.string("t")) ?: return null
        return Activity(name, minutes.toInt(), type)
    }

    private fun parseActivities(raw: JsonElement?): List<Activity>? {
        val array = raw as? JsonArray ?: return null
        // An empty list is rejected, as is one longer than MAX_ACTIVITIES.
        if (array.size !in 1..MAX_ACTIVITIES) return null
        // The return inside map exits parseActivities itself, so one bad activity rejects the
        // whole list.
        val activities = array.map { parseActivity(it) ?: return null }
        // The sum is at most 30 × 600 = 18000, so Int cannot overflow; the 1440 cap (one day in
        // minutes) is the real limit.
        if (activities.sumOf { it.minutes } > MAX_TOTAL_MINUTES) return null
        return activities
    }

    // Field checks shared by schedules and reschedules; the caller has already
    // checked the key set. startMs may not exceed JavaScript's largest safe integer.
    private fun parseFields(body: JsonObject): Schedule? {
        val title = body.string("title")?.takeIf { boundedText(it, MAX_TITLE) } ?: return null
        val startMs = body.exactLong("startMs")?.takeIf { it <= 9007199254740991L } ?: return null
        val tz = body.string("tz")?.takeIf { validTz(it) } ?: return null
        val activities = parseActivities(body["activities"]) ?: return null
        return Schedule(title, startMs, tz, activities)
    }

    /** Parses a schedule document body, or returns null if it is not a valid schedule. */
    fun parseSchedule(body: JsonObject): Schedule? {
        // Exact key equality also makes a reschedule body, with its extra id and cancelled keys,
        // fail here.
        if (body.keys != SCHEDULE_KEYS) return null
        return parseFields(body)
    }

    /** Parses a reschedule overlay body, or returns null if it is not a valid one. */
    fun parseReschedule(body: JsonObject): Reschedule? {
        // RESCHEDULE_KEYS holds every schedule key, so parseFields below finds all of its fields.
        if (body.keys != RESCHEDULE_KEYS) return null
        val id = body.string("id")?.takeIf { MESSAGE.matches(it) } ?: return null
        // `booleanOrNull` would also accept the string "true": only a JSON boolean may say a day has been called off.
        val cancelled = (body["cancelled"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.booleanOrNull ?: return null
        val schedule = parseFields(body) ?: return null
        return Reschedule(id, schedule, cancelled)
    }

    /**
     * null when `schedule` survives a round trip through scheduleBody and
     * parseSchedule — the producer's self-check; "schedule" otherwise.
     */
    fun problem(schedule: Schedule): String? =
        if (parseSchedule(scheduleBody(schedule)) != null) null else "schedule"
}
