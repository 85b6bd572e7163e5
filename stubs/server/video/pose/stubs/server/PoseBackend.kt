/*
 * A small working replacement for the app's backend (https://app.example, /media/v4 and /control/v4),
 * which can't be had. It answers only the paths the client calls, from state it keeps in memory, on
 * this machine's loopback. Speech, translation, summaries and assistant answers get the plainest answer
 * computed from the request. Email codes are "delivered" by logging them and through [PoseBackend.mail],
 * never over HTTP. Start: `PoseBackend.start(port)` in-process, or `main(port)`.
 */
package video.pose.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

class PoseBackend private constructor(private var server: HttpServer) {
    /** One email a user would receive: the code for [purpose] sent to [to]. */
    data class Mail(val to: String, val purpose: String, val code: String)

    private val port = server.address.port
    val url: String = "http://127.0.0.1:$port"
    private val sent = mutableListOf<Mail>()
    val mail: List<Mail> get() = lock.withLock { sent.toList() }

    /** The last code mailed to [to], as its owner reads it from the mail. */
    fun lastCode(to: String): String? = mail.lastOrNull { it.to.equals(to, true) }?.code

    internal val lock = ReentrantLock()
    internal val changed = lock.newCondition()
    private val routes = mutableListOf<Route>()
    internal val accounts = Accounts(this)
    internal val chat = Chat(this)
    internal val chatLog = ChatLog(this, chat)
    internal val control = Control(this)
    internal val sync = Sync(this)
    internal val runs = Runs(this)
    internal val notes = Notes(this)
    /** Before [shelf]: `/imports/links` is matched ahead of `/imports/{id}`. */
    internal val media = MediaDesk(this)
    internal val shelf = Shelf(this)
    internal val originals = Originals(this)
    internal val calls = Calls(this)
    internal val watch = Watch(this)
    internal val summaries = Summaries(this)

    /** The one sequence behind every change feed (metadata, marks, voiceovers, lifecycle, threads). */
    private var seq = 0L
    internal fun next() = ++seq
    internal val head get() = seq

    /** Pairing offers the server minted for the devices of [a] (see [Sync.offers]). */
    internal fun pairingOffers(a: Account, d: Device? = null): List<JsonObject> = sync.offers(a, d)

    /** Clears what the account keeps on the server (its catalogue). */
    internal fun resetAccount(id: String) {
        chatLog.reset(id)
        shelf.reset(id)
    }

    /** The channel a shared run (base64url of "session\nrun") or library folder belongs to. */
    internal fun channelOfShared(id: String): String? = runs.channelOfShared(id) ?: shelf.channelOfFolder(id)

    fun stop() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    /** Takes the server off the network, as an outage does: connections to its port are refused until [up]; its state stays. */
    fun down() = stop()

    /** Listens again on the same port, with the state it had. */
    fun up() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64).also { serve(it, this) }
    }

    internal fun deliver(to: String, purpose: String, code: String) {
        sent += Mail(to, purpose, code)
        println("[pose-backend] mail to $to ($purpose): code $code")
    }

    internal fun on(method: String, pattern: String, handler: Call.() -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** Waits, lock held, until [ready] or [deadline]; every request that writes wakes the waiters. */
    internal fun <T> await(deadline: Long, ready: () -> T?): T? {
        while (true) {
            ready()?.let { return it }
            val left = deadline - now()
            if (left <= 0) return null
            changed.await(left, TimeUnit.MILLISECONDS)
        }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.replace(PREFIX, "").trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val call = Call(this, ex, path, query, ex.requestBody.readBytes())
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.match(path, call.params) }
                ?: throw Fail(if (routes.any { it.match(path, mutableMapOf()) }) 405 else 404, "not_found")
            lock.withLock {
                try {
                    reply(route.handler(call))
                } finally {
                    if (ex.requestMethod != "GET") changed.signalAll()
                }
            }
        } catch (f: Fail) {
            Reply(f.status, (f.body ?: obj("code" to f.code, "details" to (f.details ?: Omit))).toString().encodeToByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("code" to "internal").toString().encodeToByteArray())
        }
        val h = ex.responseHeaders
        h["Content-Type"] = reply.type
        h["X-Pose-Control-Protocol"] = "recording-intervals-v4"
        h["x-pose-server-ms"] = now().toString()
        for (name in ECHOED) ex.requestHeaders.getFirst(name)?.let { h[name] = it }
        reply.headers.forEach { (k, v) -> h[k] = v }
        val empty = reply.bytes.isEmpty() && (reply.status == 204 || reply.status == 304 || ex.requestMethod == "HEAD")
        ex.sendResponseHeaders(reply.status, if (empty) -1 else if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (!empty) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    private fun reply(value: Any?): Reply = when (value) {
        is Reply -> value
        is JsonElement -> Reply(200, value.toString().encodeToByteArray())
        else -> Reply(200, "{}".encodeToByteArray())
    }

    private class Route(val method: String, val parts: List<String>, val handler: Call.() -> Any?) {
        fun match(path: List<String>, params: MutableMap<String, String>): Boolean {
            val rest = parts.last().startsWith("{*")
            if (if (rest) path.size < parts.size else path.size != parts.size) return false
            for ((i, p) in parts.withIndex()) {
                if (p.startsWith("{*")) params[p.trim('{', '}', '*')] = path.drop(i).joinToString("/")
                else if (p.startsWith("{")) params[p.trim('{', '}')] = path[i] else if (p != path[i]) return false
            }
            return true
        }
    }

    companion object {
        private val PREFIX = Regex("^/(media/v\\d+|control/v4)(?=/|$)")
        private val ECHOED = listOf("X-Pose-Countdown-Protocol", "X-Pose-Review-Principal", "X-Pose-Target-Protocol")

        /** Starts the server on loopback; port 0 picks a free one (see [url]). */
        fun start(port: Int = 0): PoseBackend {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
            val backend = PoseBackend(server)
            serve(server, backend)
            return backend
        }

        private fun serve(server: HttpServer, backend: PoseBackend) {
            server.executor = Executors.newCachedThreadPool { Thread(it, "pose-backend").apply { isDaemon = true } }
            server.createContext("/") { backend.handle(it) }
            server.start()
        }
    }
}

/** Runs the server on the given port (default 8787) until the process ends. */
fun main(args: Array<String>) {
    val backend = PoseBackend.start(args.firstOrNull()?.toInt() ?: 8787)
    println("[pose-backend] listening on ${backend.url}")
    Thread.currentThread().join()
}

/** One request: path parameters, query, headers, body and the caller's device. */
internal class Call(
    val b: PoseBackend,
    private val ex: HttpExchange,
    val path: List<String>,
    val q: Map<String, String>,
    val bytes: ByteArray,
) {
    val params = mutableMapOf<String, String>()
    val method: String get() = ex.requestMethod
    val text: String get() = bytes.decodeToString()
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw Fail(400, "invalid_json") }
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String = q[name] ?: throw Fail(400, "invalid_request", obj("field" to name))
    fun ql(name: String): Long = q(name).toLongOrNull() ?: throw Fail(400, "invalid_request", obj("field" to name))

    /** The enrolled device behind the bearer token. */
    val device: Device by lazy {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
        val d = b.accounts.byToken(token) ?: throw Fail(401, "unauthorized")
        listOfNotNull(header("X-Pose-Countdown-Protocol"), header("X-Pose-Target-Protocol")).forEach { d.protocols += it }
        d
    }
}

internal class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

internal fun reply(status: Int, json: JsonElement, headers: Map<String, String> = emptyMap()) =
    Reply(status, json.toString().encodeToByteArray(), headers = headers)

/** A refusal, sent as `{code, details}` unless [body] replaces it. */
internal class Fail(val status: Int, val code: String, val details: JsonObject? = null, val body: JsonElement? = null) : RuntimeException(code)

/** Leaves the key out of [obj]. */
internal object Omit

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second !== Omit }.associate { it.first to el(it.second) })

internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> error("not JSON: $v")
}

/** JSON text kept byte for byte in the output. */
@OptIn(ExperimentalSerializationApi::class)
internal fun raw(text: String): JsonElement = JsonUnquotedLiteral(text)

private fun bad(name: String): Nothing = throw Fail(400, "invalid_request", obj("field" to name))
internal fun JsonObject.so(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.s(k: String): String = so(k) ?: bad(k)
/** The text of a string or number field. */
internal fun JsonObject.v(k: String): String = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: bad(k)
internal fun JsonObject.lo(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
internal fun JsonObject.l(k: String): Long = lo(k) ?: bad(k)
internal fun JsonObject.bo(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
internal fun JsonObject.b(k: String): Boolean = bo(k) ?: bad(k)
internal fun JsonObject.o(k: String): JsonObject = this[k] as? JsonObject ?: bad(k)
internal fun JsonObject.oo(k: String): JsonObject? = this[k] as? JsonObject
internal fun JsonObject.a(k: String): JsonArray = this[k] as? JsonArray ?: bad(k)
internal val JsonElement.str: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The raw text of the value at [path] (object keys and array indexes) in the JSON [text], or null. */
internal fun rawAt(text: String, vararg path: Any): String? {
    var i = 0
    fun ws() { while (i < text.length && text[i].isWhitespace()) i++ }
    fun string() { i++; while (text[i] != '"') { if (text[i] == '\\') i++; i++ }; i++ }
    fun skip() {
        ws()
        if (text[i] == '"') return string()
        if (text[i] != '{' && text[i] != '[') { while (i < text.length && text[i] !in ",]} \t\r\n") i++; return }
        var depth = 0
        do {
            when (text[i]) { '"' -> { string(); continue }; '{', '[' -> depth++; '}', ']' -> depth-- }
            i++
        } while (depth > 0)
    }
    return runCatching {
        for (step in path) {
            ws()
            if (text[i++] != (if (step is String) '{' else '[')) return null
            var index = 0
            while (true) {
                ws()
                if (text[i] == '}' || text[i] == ']') return null
                if (step is String) {
                    val start = i
                    string()
                    val key = Json.parseToJsonElement(text.substring(start, i)).str
                    ws(); i++
                    if (key == step) break
                } else if (index == step) break
                skip(); ws()
                if (text[i] == ',') i++
                index++
            }
        }
        ws()
        val start = i
        skip()
        text.substring(start, i)
    }.getOrNull()
}

private val random = SecureRandom()
internal fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).toHexString()
internal fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }
internal fun now(): Long = System.currentTimeMillis()
internal fun sha256(bytes: ByteArray): String = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
