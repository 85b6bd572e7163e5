/*
 * Buffers timing and request-count samples in memory and hands them out as one JSON beacon. Paired
 * start and end calls produce millisecond samples, while appOpened and request count the requests
 * of one app open until a gap of OPEN_IDLE_MS closes it as an open_requests sample. All mutable
 * state is read and written under the object's own monitor, and sink calls and JSON building
 * happen outside it. beacon empties the buffer each time, so samples it cannot fit are lost.
 */
package video.pose.core.region

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Phase 0 自收集上报:埋点样本进程内缓冲,[beacon] 时一次取走并组装成 JSON 信标。
 * 上报 JSON 仅本程序组装(字面量键)。sink/clockMs 可注入,单测用 [resetForTest] 复位。
 */
object TelemetryBeacon {
    // 信标体积上限:超出时从尾部逐条丢样本直到放得下
    const val MAX_BEACON_BYTES = 8192
    // 进行中计时条目上限:满则丢最早一条,防泄漏
    private const val MAX_OPEN = 64
    // 单个样本值上限(1h):越界视为误记整条丢
    private const val MAX_MS = 60 * 60 * 1000L
    // 打开量空闲判定:末次请求 ≥此值=本次打开自然结束
    const val OPEN_IDLE_MS = 10_000L
    // 缓冲样本量上限;满则丢新
    const val MAX_SAMPLES = 64

    /** 可注入(单测注 no-op)。 */
    @Volatile var sink: (String) -> Unit = { }
    /** 可注入(测试控时间)。started/samples/counting/requests/lastRequestAt 共用 synchronized(this)。 */
    @Volatile var clockMs: () -> Long = { System.nanoTime() / 1_000_000 }

    /**
     * Keys join probe and key with a slash, so the default empty key gives "probe/".
     */
    private val started = LinkedHashMap<String, Long>() // "probe/key"→启动时刻,有界防泄漏
    private val samples = ArrayList<Pair<String, Long>>() // (键, 值) 待上报
    // 打开期间的请求计数:appOpened 起数,空闲超时后落一条 open_requests 样本
    private var counting = false
    private var requests = 0L
    private var lastRequestAt = 0L

    /** 计时起点;restart=false 时已有同键计时则保留原起点。 */
    fun start(probe: String, key: String = "", restart: Boolean = true) = synchronized(this) {
        if (restart || started["$probe/$key"] == null) {
            // Iteration order is insertion order, so the timer started earliest is the one
            // evicted.
            if (started.size >= MAX_OPEN) started.remove(started.keys.first())
            started["$probe/$key"] = clockMs()
        }
    }

    /** 结束计时;未配对丢弃。 */
    fun end(probe: String, key: String = "") {
        // An end with no matching start returns here without a sample; the elapsed time is read
        // under the lock and sampled after leaving it.
        val ms = synchronized(this) { started.remove("$probe/$key")?.let { clockMs() - it } } ?: return
        sample(probe, ms)
    }

    /** 开始统计本次打开的请求数(已在统计中则不动)。 */
    fun appOpened() = synchronized(this) {
        if (!counting) { counting = true; requests = 0; lastRequestAt = clockMs() }
    }

    /** 每次请求记一笔;距上次请求已空闲超时则结束统计并落样本(本次请求不计入)。 */
    fun request() {
        val done = synchronized(this) {
            // The lambda is inlined, so this return leaves request itself and releases the lock.
            if (!counting) return
            val now = clockMs()
            // Example: with lastRequestAt 5000 and now 15000, the gap of 10000 reaches
            // OPEN_IDLE_MS, so counting stops and this request is not counted.
            if (now - lastRequestAt >= OPEN_IDLE_MS) { // 上一次打开已自然结束
                counting = false
                requests
            } else {
                requests++
                lastRequestAt = now
                null
            }
        }
        if (done != null) sample("open_requests", done)
    }

    /** 取走已攒样本组装信标 JSON;无样本(或一条都放不下)返回 null。 */
    fun beacon(build: String, entry: String): String? {
        val held = synchronized(this) {
            // The same idle check as in request lets a quiet open be reported without waiting for
            // another request; this path adds to samples directly, skipping sample's range check,
            // cap and sink.
            if (counting && clockMs() - lastRequestAt >= OPEN_IDLE_MS) {
                counting = false
                samples.add("open_requests" to requests)
            }
            val out = samples.toList()
            samples.clear()
            out
        }
        // Example: with 70 held, only the first 64 are tried and the other 6 are gone, since the
        // buffer was already cleared.
        var list = held.take(MAX_SAMPLES)
        while (list.isNotEmpty()) {
            val body = buildJsonObject {
                put("v", 1)
                put("client", "android")
                put("build", build)
                put("entry", entry)
                putJsonArray("samples") {
                    for ((k, ms) in list) {
                        addJsonObject {
                            put("k", k)
                            put("ms", ms)
                        }
                    }
                }
            }.toString()
            // The limit is checked against the string's character count.
            if (body.length <= MAX_BEACON_BYTES) return body
            // The last sample is dropped and the body rebuilt; if even one sample does not fit,
            // the loop ends and null is returned.
            list = list.dropLast(1)
        }
        return null
    }

    private fun sample(key: String, ms: Long) {
        // Allowed values run from 0 to 3,600,000 inclusive, so a negative elapsed time is dropped
        // too.
        if (ms !in 0..MAX_MS) return // 越界整条丢
        // When the buffer already holds MAX_SAMPLES, the new sample is dropped but still logged;
        // runCatching keeps a failing sink from reaching the caller.
        synchronized(this) { if (samples.size < MAX_SAMPLES) samples.add(key to ms) } // 满则丢新
        // 日志单位按键名区分:open_requests 是请求数,其余是毫秒
        runCatching { sink("phase0 $key ${if (key == "open_requests") "requests" else "ms"}=$ms") }
    }

    /** 测试用:复位全部状态。 */
    internal fun resetForTest() = synchronized(this) { started.clear(); samples.clear(); counting = false; requests = 0L; lastRequestAt = 0L }
}
