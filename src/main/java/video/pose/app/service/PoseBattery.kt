package video.pose.app.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Battery audit counters. Hot paths count database queries, HTTP calls, inbound
 * RTM messages and named steps; [step] turns them into one digest line per window.
 * Counts in the digest are deltas since the previous step.
 */
object PoseBattery {
    const val TAG = "PoseBattery"

    /** Digest window length: one minute. */
    const val STEP_MS = 60_000L

    private class Counter {
        val count = AtomicLong()
        val bytesIn = AtomicLong()
        val bytesOut = AtomicLong()
    }

    private val dbQueries = AtomicLong()
    private val http = ConcurrentHashMap<String, Counter>() // "METHOD /route"
    private val rtm = ConcurrentHashMap<String, Counter>()  // "channelType/customType" inbound

    // Query count per statement key ("VERB table"), used for the table-hotspot ranking.
    private val tables = ConcurrentHashMap<String, AtomicLong>()

    @Volatile
    private var lastTables: Map<String, Long> = emptyMap()

    data class Snapshot(
        val dbQueries: Long,
        val http: Map<String, Triple<Long, Long, Long>>, // route -> (count, bytesIn, bytesOut)
        val rtm: Map<String, Pair<Long, Long>>,          // channelType/custom -> (count, bytesIn)
        val steps: Map<String, Long> = emptyMap()        // step name -> count
    ) {
        companion object {
            val EMPTY = Snapshot(
                dbQueries = 0,
                http = emptyMap(),
                rtm = emptyMap()
            )
        }
    }

    // --- counting (hot paths) ---

    fun dbQuery() {
        dbQueries.incrementAndGet()
    }

    /** Counts the query and attributes it to its statement class + table so [step]
     *  can name the hottest tables. */
    fun dbQuery(sql: String) {
        dbQueries.incrementAndGet()
        val key = statementKey(sql)
        (tables.getOrPut(key) { AtomicLong() }).incrementAndGet()
    }

    /** Key of the form "VERB table": the upper-cased first word plus the first word
     *  after FROM/INTO/UPDATE. Multi-table statements collapse to the first table;
     *  unknown verbs yield the verb alone. */
    internal fun statementKey(sql: String): String {
        val s = sql.trimStart()
        val verb = s.substringBefore(' ').uppercase()
        val marker = when (verb) {
            "SELECT", "DELETE" -> " FROM "
            "INSERT", "REPLACE" -> " INTO "
            "UPDATE" -> "UPDATE " // the keyword itself is the marker (no leading space)
            "WITH" -> " FROM " // CTE: first FROM in the text approximates the read set
            else -> return verb.take(16)
        }
        val at = s.indexOf(marker, ignoreCase = true)
        if (at < 0) return verb
        val rest = s.substring(at + marker.length).trimStart()
        val table = rest.takeWhile { !it.isWhitespace() && it != '(' && it != ',' }.trim(*charArrayOf())
        return "$verb ${table.take(48)}"
    }

    fun http(method: String, path: String, sent: Int, received: Int) {
        val c = http.getOrPut("$method ${route(path)}") { Counter() }
        c.count.incrementAndGet()
        c.bytesOut.addAndGet(sent.toLong())
        c.bytesIn.addAndGet(received.toLong())
    }

    fun rtmInbound(channelType: String, customType: String?, bytes: Int) {
        val c = rtm.getOrPut("$channelType/${customType ?: "-"}") { Counter() }
        c.count.incrementAndGet()
        c.bytesIn.addAndGet(bytes.toLong())
    }

    // --- ticker ---

    fun snapshot(): Snapshot = Snapshot(
        dbQueries = dbQueries.get(),
        http = http.mapValues { (_, c) -> Triple(c.count.get(), c.bytesIn.get(), c.bytesOut.get()) },
        rtm = rtm.mapValues { (_, c) -> c.count.get() to c.bytesIn.get() },
        steps = steps.mapValues { (_, c) -> c.get() }
    )

    @Volatile
    private var last: Snapshot = Snapshot.EMPTY

    /** One digest line: deltas since the previous call. [extra] is appended as-is
     *  at the end when not empty. */
    @Synchronized
    fun step(extra: String = ""): String {
        val now = snapshot()
        val prev = last
        last = now

        val httpRows = now.http.mapNotNull { (route, v) ->
            val p = prev.http[route] ?: Triple(0L, 0L, 0L)
            val dc = v.first - p.first
            if (dc <= 0) {
                null
            } else {
                Triple(route, dc, v.second - p.second to v.third - p.third)
            }
        }.sortedByDescending { it.second }
        val rtmRows = now.rtm.mapNotNull { (key, v) ->
            val p = prev.rtm[key] ?: (0L to 0L)
            val dc = v.first - p.first
            if (dc <= 0) null else Triple(key, dc, v.second - p.second)
        }.sortedByDescending { it.second }
        val stepRows = now.steps.mapNotNull { (name, v) ->
            val dv = v - (prev.steps[name] ?: 0L)
            if (dv <= 0) null else name to dv
        }.sortedByDescending { it.second }

        val s = buildString {
            append("").append(now.dbQueries - prev.dbQueries)
            append(" steps[").append(stepRows.joinToString(", ") { (n, v) -> "$n=$v" }).append(']')
            append(" http=").append(httpRows.sumOf { it.second })
            append(" [").append(httpRows.joinToString(", ") { (route, dc, b) ->
                "${route}$dc ${b.first}${b.second}"
            }).append(']')
            append("").append(rtmRows.sumOf { it.second })
            append(" [").append(rtmRows.joinToString(", ") { (k, dc, b) -> "${k}$dc $b" }).append(']')
            // hotspot view: the tables with the most queries since the last step
            val tableNow = tables.mapValues { (_, v) -> v.get() }
            val tableTop = tableNow.mapNotNull { (k, v) ->
                val dv = v - (lastTables[k] ?: 0L)
                if (dv <= 0) null else k to dv
            }.sortedByDescending { it.second }.take(8)
            lastTables = tableNow
            if (tableTop.isNotEmpty()) {
                append(" dbTop[").append(tableTop.joinToString(", ") { (k, dv) -> "${k}$dv" }).append(']')
            }
            if (extra.isNotEmpty()) append(' ').append(extra)
        }
        return s
    }

    /** Route key: drops the query string and replaces tokens longer than 24 chars,
     *  or longer than 8 chars and containing a digit, with `*`. */
    internal fun route(path: String): String = path.substringBefore('?')
        .split(*charArrayOf())
        .joinToString("/") { seg ->
            if ((seg.length in 9..24 && seg.any { it.isDigit() }) || seg.length > 24) "*" else seg
        }

    private val steps = java.util.concurrent.ConcurrentHashMap<String, AtomicLong>()

    /** Counts one occurrence of a named step; the counts go into the digest line. */
    fun count(name: String) {
        steps.getOrPut(name) { AtomicLong() }.incrementAndGet()
    }

    data class BatteryState(val charging: Boolean, val percent: Int)

    /** Plugged state and charge from the sticky battery broadcast; an unreadable one reads as unplugged and full. */
    fun batteryState(context: Context): BatteryState {
        val battery = runCatching { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        return BatteryState(
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            percent = if (level >= 0 && scale > 0) level * 100 / scale else 100,
        )
    }

    /** Clears all counters and the previous-step state; for tests. */
    internal fun reset() {
        dbQueries.set(0L)
        steps.clear()
        http.clear()
        rtm.clear()
        tables.clear()
        lastTables = emptyMap()
        last = Snapshot.EMPTY
    }
}
