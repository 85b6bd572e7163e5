/*
 * Runs a link import end to end against a PoseBackend on a free local port and a second local HTTP
 * server that serves one HTML page titled Evening ride. imported registers a device to get a
 * bearer token and creates a chat group to use as the channel. It then starts the import through
 * LinkImportStore and waits until the server's job appears and the store publishes it. One test
 * checks the published URL; the other checks that media search finds the page title. Both servers
 * and the coroutine scope are shut down after each test.
 */
package video.pose.app.media

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.ui.media.HttpLinkImports
import video.pose.app.ui.media.LinkImportStore
import video.pose.app.ui.media.LinkJob
import video.pose.app.ui.media.HttpMediaSearch
import video.pose.app.ui.media.MediaNameCatalog
import video.pose.app.ui.media.MediaNameHit
import video.pose.app.ui.media.MediaRecentsPrefs
import video.pose.app.ui.media.MediaSearchModel
import video.pose.stubs.server.PoseBackend

/** Import from a link: the store starts the job on the replacement server, which fetches the page
 *  on this machine and files it; the store then reports the job published, and media search finds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkImportTest {
    /**
     * Set inside imported; HttpLinkImports and HttpMediaSearch read it through lambdas each time
     * they send, so they always use the current token.
     */
    private var token = ""
    private var channel = ""
    /**
     * Port 0 lets the system pick a free port, and server.url then carries the chosen one.
     */
    private val server = PoseBackend.start(port = 0)
    /**
     * Bound to the loopback address, so the page is reachable only from this machine; its port is
     * also picked by the system.
     */
    private val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/clip") { ex ->
            val body = "<html><title>Evening ride</title></html>".encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            // The length given is the body's byte count; a length of 0 would make HttpServer send
            // the body chunked.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() {
        scope.cancel()
        page.stop(0)
        server.stop()
    }

    /**
     * Posts JSON to the backend's media v4 API and parses the reply as an object. The bearer
     * header is added only when a token is given. An error status makes inputStream throw, failing
     * the test.
     */
    private fun post(path: String, token: String?, body: String): JsonObject {
        val c = URL(server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.encodeToByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    private suspend fun imported(): LinkJob {
        // Registering a device needs no token and returns one, which the group call then uses.
        token = post("/devices", null, """{"owner":"ann-device","publicKeySpki":"spki-ann"}""")["token"]!!.jsonPrimitive.content
        channel = post("/chat/groups", token, """{"name":"Team","requestId":"r1"}""")["group"]!!.jsonPrimitive.content
        val published = mutableListOf<LinkJob>()
        // published is touched only under its own lock, because the publish callback and the
        // polling loop may run on different threads.
        val store = LinkImportStore(scope, HttpLinkImports("${server.url}/media/v4") { token }) { synchronized(published) { published += it } }
        store.start("http://127.0.0.1:${page.address.port}/clip", channel, null, false)
        withTimeout(10_000) {
            // First waits until the channel lists a job whose local flag is false.
            while (store.jobs.value[channel].orEmpty().none { !it.local }) delay(20)
            // Then refreshes the channel every 50 ms until something is published. Both waits
            // share one 10 000 ms limit.
            while (synchronized(published) { published.isEmpty() }) { store.refresh(channel); delay(50) }
        }
        // Once published, the job no longer appears in the channel's list.
        assertEquals(emptyList<LinkJob>(), store.jobs.value[channel])
        // single also fails if the store published more than once.
        return published.single()
    }

    @Test fun importedLinkIsPublished() = runBlocking {
        assertEquals("http://127.0.0.1:${page.address.port}/clip", imported().url)
    }

    @Test fun mediaSearchFindsTheImport() = runBlocking {
        imported()
        // The name catalog returns no hits, so any result must come from the server search.
        val recents = MediaRecentsPrefs(RuntimeEnvironment.getApplication(), "ann")
        val names = object : MediaNameCatalog {
            override fun names(q: String, limit: Int) = emptyList<MediaNameHit>()
        }
        val model = MediaSearchModel(scope, HttpMediaSearch("${server.url}/media/v4") { token }, names, recents, channel)
        model.setQuery("evening")
        model.submit()
        // Waits up to 10 000 ms for the first state with items; the title must match the page's
        // title tag.
        val items = withTimeout(10_000) { model.state.first { it.items.isNotEmpty() }.items }
        assertEquals("Evening ride", items.single().title)
    }
}
