package video.pose.app.summary

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf

/** A device enrolled on the replacement server, its channel and the messages it posted there. */
internal class ServerSeed(private val url: String) {
    val token = post("/devices", """{"owner":"dev-${UUID.randomUUID()}","publicKeySpki":"k"}""", null)["token"]!!.jsonPrimitive.content
    val group = post("/chat/groups", """{"name":"Court 1","requestId":"r1"}""")["group"]!!.jsonPrimitive.content

    /** The device's principal as the server knows it (deviceId, accountId, bindingVersion). */
    val principal get() = request("GET", "/account/principal", null)["principal"] as JsonObject

    fun say(vararg texts: String) {
        val messages = texts.joinToString(",") {
            """{"envelope":{"id":"${UUID.randomUUID()}","group":"$group","kind":"text","text":"$it"},"sig":"s"}"""
        }
        post("/chat/messages", """{"messages":[$messages]}""")
    }

    private fun post(path: String, body: String, bearer: String? = token) = request("POST", path, body, bearer)

    private fun request(method: String, path: String, body: String?, bearer: String? = token): JsonObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        check(c.responseCode in 200..299) { "$path: ${c.responseCode}" }
        return Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()) as JsonObject
    }
}

/** Runs the main looper until [done] holds (the app's coroutines resume there), for at most 10 s. */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
