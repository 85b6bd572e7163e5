/*
 * Writes range-test results as JSON Lines: each public method builds one JSON object through the
 * private StringBuilder helpers and hands it to line(), which serializes it under the writer's
 * lock and flushes. open() names the file from the role, the short id and a UTC stamp to the
 * second, then writes the session header line before returning, so each opened segment starts with
 * it. Tick lines carry both wall-clock and elapsed time, while event lines tag themselves with an
 * ev name and wall-clock only. line() and close() share the closed flag and the writer lock; once
 * close() has run, later calls drop their lines.
 */
package video.pose.app.nearby.rangetest

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Append-only JSONL recorder for the range test, flushed per line so a
 * crash loses at most the line in flight.
 *
 * Time is written as wall-clock `t` (unix ms) and, on tick lines,
 * run-relative `e` (elapsed ms).
 *
 * All writes are best-effort: an I/O failure must never take the service
 * down, so it's swallowed and the first one is surfaced via [writeFailure].
 */
class RangeLog private constructor(
    val file: File,
    val header: SessionHeader,
    private val writer: BufferedWriter,
    private val wallClock: () -> Long,
) {
    /** Session identity stamped onto the session header line. */
    data class SessionHeader(
        val test: String,
        val run: String,
        val peerShortId: String,
        val model: String,
        val api: Int,
        val app: String,
        val coded: Boolean,
        val extAdv: Boolean,
        val phy2m: Boolean,
        val l2cap: Boolean,
        val maxAdvLen: Int,
        val battery: Int?,
        val blePhy: String? = null,
    )

    /**
     * Snapshot for one carrier at one distance. Radio fields default to null,
     * counters and IO fields to zero.
     */
    data class CarrierTick(
        val carrier: String,
        val meters: Int,
        val pocket: Boolean,
        val elapsedMs: Long,
        val state: String,
        val rssiAdv: Int? = null,
        val rssiConn: Int? = null,
        val rssiPeer: Int? = null,
        val phyRequested: String? = null,
        val phyTx: String? = null,
        val phyRx: String? = null,
        val rttMs: List<Long> = emptyList(),
        val pings: Int = 0,
        val pongs: Int = 0,
        val pingDeadline: Int = 0,
        val downReq: Int = 0,
        val downBytes: Int = 0,
        val downMs: Long = 0L,
        val downTimeout: Boolean = false,
        val upReq: Int = 0,
        val upBytes: Int = 0,
        val upMs: Long = 0L,
        val upTimeout: Boolean = false,
        val samples: Int = 0,
        val mixed: Boolean = false,
        val why: String? = null,
    )

    /**
     * Holds the simple class name of the first exception caught in line(); later failures leave it
     * unchanged. Volatile so a reader on another thread sees the value set by the writing thread.
     */
    @Volatile
    var writeFailure: String? = null
        private set

    /**
     * Set once by close(); line() checks it before building, so calls after close do no work.
     */
    private val closed = AtomicBoolean(false)

    /** One snapshot line per carrier tick. */
    fun tick(t: CarrierTick) = line {
        // wallClock is read while the line is built, so t is the write time, while e comes from
        // the caller's snapshot.
        field("t", wallClock()); field("e", t.elapsedMs)
        string("c", t.carrier); field("m", t.meters); field("pocket", t.pocket)
        optional("rssi_adv", t.rssiAdv); optional("rssi_conn", t.rssiConn)
        optional("rssi_peer", t.rssiPeer)
        t.phyRequested?.let { string("phy_req", it) }
        t.phyTx?.let { string("phy_tx", it) }
        t.phyRx?.let { string("phy_rx", it) }
        numbers("rtt_ms", t.rttMs)
        field("pings", t.pings); field("pongs", t.pongs)
        field("ping_deadline", t.pingDeadline)
        field("down_req", t.downReq); field("down_bytes", t.downBytes)
        field("down_ms", t.downMs); field("down_timeout", t.downTimeout)
        field("up_req", t.upReq); field("up_bytes", t.upBytes)
        field("up_ms", t.upMs); field("up_timeout", t.upTimeout)
        // Rates are derived here from the byte and millisecond counters written just above rather
        // than carried on the tick.
        field("down_bps", RangeStats.rateBps(t.downBytes, t.downMs))
        field("up_bps", RangeStats.rateBps(t.upBytes, t.upMs))
        field("samples", t.samples)
        // mixed appears only when true, so a line without it means false. Null radio and phy
        // fields above are likewise left out, whereas rtt_ms is always present, as [] when the
        // list is empty.
        if (t.mixed) field("mixed", true)
        string("state", t.state)
    }

    /**
     * Each event method opens with event(), which puts ev and t first, then adds its own fields in
     * call order.
     */
    fun marker(meters: Int) = line { event("marker"); field("m", meters) }

    fun pocket(on: Boolean) = line { event("pocket"); field("on", on) }

    fun connect(carrier: String, status: Int, ms: Long) =
        lifecycle("connect", carrier, status, ms)

    /** A null [upMs] leaves `up_ms` out of the line. */
    fun disconnect(carrier: String, status: Int, ms: Long, upMs: Long? = null) = line {
        event("disconnect")
        string("c", carrier); field("status", status); field("ms", ms)
        if (upMs != null) field("up_ms", upMs)
    }

    fun listen(psm: Int?, wifiAddresses: List<String>) = line {
        // psm is written only when known; wifi_addresses is the count and addrs the list itself,
        // so the two always agree in size.
        event("listen"); if (psm != null) field("psm", psm)
        field("wifi_addresses", wifiAddresses.size); strings("addrs", wifiAddresses)
    }

    fun cleanup(unresolved: List<String>) = line {
        event("cleanup"); strings("unresolved", unresolved)
    }

    fun refused(why: String) = line { event("refused"); string("why", why) }

    fun scan(carrier: String, phy: Int, rssi: Int) = line {
        event("scan"); string("c", carrier)
        field("phy", phy); field("rssi", rssi)
    }

    fun phyUpdate(tx: Int, rx: Int, status: Int) =
        line { event("phy_update"); field("tx", tx); field("rx", rx); field("status", status) }

    fun abort(why: String) = line { event("abort"); string("why", why) }

    fun run(runIdHex: String) = line { event("run"); string("run", runIdHex) }

    fun peer(shortId: String) = line { event("peer"); string("short", shortId) }

    fun dial(carrier: String, address: String) = line {
        event("dial"); string("c", carrier); string("addr", address)
    }

    fun linkFailure(carrier: String, reason: String) = line {
        event("link_fail")
        string("c", carrier)
        string("why", reason)
    }

    fun radioError(reason: String) = line { event("radio_error"); string("why", reason) }

    fun net(what: String, band: String?, frequencyMhz: Int?) = line {
        event("net"); string("what", what)
        if (band != null) string("band", band)
        if (frequencyMhz != null) field("freq_mhz", frequencyMhz)
    }

    fun battery(pct: Int) = line { event("battery"); field("pct", pct) }

    /**
     * Used by connect(); disconnect builds its own line because of its optional up_ms.
     */
    private fun lifecycle(name: String, carrier: String, status: Int, ms: Long) = line {
        event(name); string("c", carrier); field("status", status); field("ms", ms)
    }

    /** Event lines carry wall-clock only (no elapsed). */
    private fun StringBuilder.event(name: String) {
        string("ev", name)
        field("t", wallClock())
    }

    /** Serialize one object as a line and flush it; swallow errors (see class doc). */
    private fun line(build: StringBuilder.() -> Unit) {
        // Checked before building so a closed log skips the JSON work; this check itself is made
        // without holding the writer lock.
        if (closed.get()) return
        try {
            // The object is built outside the lock so only the write and flush are serialized; an
            // exception thrown by build or by wallClock also lands in the catch below.
            val json = with(StringBuilder("{")) {
                build()
                append('}').toString()
            }
            // Writing the JSON, the newline and the flush under one lock keeps lines from
            // different threads whole and keeps close() from running in the middle of a line.
            synchronized(writer) {
                writer.write(json)
                writer.write("\n")
                writer.flush()
            }
        } catch (e: Exception) {
            // Only the exception's class name is kept, not its message, and the line itself is
            // lost.
            if (writeFailure == null) writeFailure = e.javaClass.simpleName
        }
    }

    /** Idempotent; lines written after close are dropped. */
    fun close() {
        // compareAndSet lets exactly one caller flush and close; repeat calls return at once.
        if (!closed.compareAndSet(false, true)) return
        synchronized(writer) {
            // Each step is wrapped on its own so a failed flush still lets close run; neither
            // failure is reported through writeFailure.
            runCatching { writer.flush() }
            runCatching { writer.close() }
        }
    }

    private fun StringBuilder.raw(name: String, json: String) {
        // A comma goes before every field except the first: the builder starts as {, so adding t
        // then e gives {"t":5 and then {"t":5,"e":3.
        if (isNotEmpty() && last() != '{') append(',')
        append(quote(name)).append(':').append(json)
    }

    private fun StringBuilder.field(name: String, value: Number) = raw(name, value.toString())
    private fun StringBuilder.field(name: String, value: Boolean) = raw(name, value.toString())
    private fun StringBuilder.string(name: String, value: String) = raw(name, quote(value))
    /**
     * A null value drops the field entirely instead of writing null.
     */
    private fun StringBuilder.optional(name: String, value: Int?) { value?.let { field(name, it) } }
    /**
     * Elements use their toString, so a list of 12 and 40 becomes [12,40].
     */
    private fun StringBuilder.numbers(name: String, values: List<Number>) =
        raw(name, values.joinToString(",", "[", "]"))
    private fun StringBuilder.strings(name: String, values: List<String>) =
        raw(name, values.joinToString(",", "[", "]") { quote(it) })

    private fun session(role: Role, shortId: String, header: SessionHeader, now: Long) = line {
        // Unlike event(), t comes before ev here and takes the open-time now, the same value that
        // stamps the file name.
        field("t", now)
        string("ev", "session")
        string("test", header.test)
        string("run", header.run)
        string("role", role.wire)
        string("model", header.model)
        field("api", header.api)
        string("app", header.app)
        field("coded", header.coded)
        field("extAdv", header.extAdv)
        field("phy2m", header.phy2m)
        field("l2cap", header.l2cap)
        field("maxAdvLen", header.maxAdvLen)
        string("short", shortId)
        string("peer", header.peerShortId)
        // battery and ble_phy are omitted when null.
        header.battery?.let { field("battery", it) }
        header.blePhy?.let { string("ble_phy", it) }
    }

    enum class Role(val wire: String) { PROBE("probe"), BEACON("beacon") }

    companion object {
        const val DIR = "range-test"

        /** JSON string escaping, writing other control characters as `\u` escapes. */
        private fun quote(value: String): String = buildString(value.length + 2) {
            append('"')
            for (c in value) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        /** Create [root] and the run's file; a pre-existing file is appended to,
         * the session line marks the seam. */
        fun open(
            root: File,
            role: Role,
            shortId: String,
            header: SessionHeader,
            now: Long = System.currentTimeMillis(),
        ): RangeLog {
            // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
            // below throws and open fails instead of returning a log.
            root.mkdirs()
            val file = File(root, fileName(role, shortId, now))
            // The stream opens in append mode, so a second open in the same second with the same
            // role and short id writes into the same file.
            return open(
                file,
                BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), StandardCharsets.UTF_8)),
                role,
                shortId,
                header,
                now,
            )
        }

        /** Seam for tests: inject the sink and the clock. */
        internal fun open(
            file: File,
            writer: Writer,
            role: Role,
            shortId: String,
            header: SessionHeader,
            now: Long = System.currentTimeMillis(),
            wallClock: () -> Long = System::currentTimeMillis,
        ): RangeLog {
            // The injected writer is wrapped in a BufferedWriter whose flush in line() passes
            // through to it.
            val log = RangeLog(file, header, BufferedWriter(writer), wallClock)
            // The session line is written before the log is returned, so no caller line can
            // precede it; a failure here is only recorded in writeFailure, not thrown.
            log.session(role, shortId, header, now)
            return log
        }

        /** `yyyyMMdd-HHmmss-<role>-<shortId>.jsonl`, stamped in UTC. */
        fun fileName(role: Role, shortId: String, now: Long): String {
            // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe; UTC keeps names independent of the device time zone.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(now))
            // role.wire supplies probe or beacon, giving names ending in -probe-<shortId>.jsonl or
            // -beacon-<shortId>.jsonl.
            return "$stamp-${role.wire}-$shortId.jsonl"
        }
    }
}
