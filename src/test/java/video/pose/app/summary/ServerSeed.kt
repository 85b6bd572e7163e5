/*
 * Seeds a test server over HTTP. Constructing a seed enrolls a new device, keeps its bearer token
 * and creates a channel named "Court 1". Property initialisers run in order, so token is set
 * before group's post uses it as the default bearer, while the enrollment post passes null. say
 * posts its texts as one batch of envelopes, and invite returns a join code.
 */
package video.pose.app.summary

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A device enrolled on the replacement server, its channel and the messages it posted there. */
internal class ServerSeed(private val url: String) {
    /**
     * A random owner makes each seed a new device on the server.
     */
    val token = post("/devices", """{"owner":"dev-${UUID.randomUUID()}","publicKeySpki":"k"}""", null)["token"]!!.jsonPrimitive.content
    val group = post("/chat/groups", """{"name":"Court 1","requestId":"r1"}""")["group"]!!.jsonPrimitive.content

    fun say(vararg texts: String) {
        // Each text becomes one envelope with a random id in this seed's group, and all are sent
        // in a single request.
        val messages = texts.joinToString(",") {
            """{"envelope":{"id":"${UUID.randomUUID()}","group":"$group","kind":"text","text":"$it"},"sig":"s"}"""
        }
        post("/chat/messages", """{"messages":[$messages]}""")
    }

    /** The code another phone joins the channel with. */
    fun invite() = post("/chat/invite", """{"group":"$group"}""")["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

    private fun post(path: String, body: String, bearer: String? = token) = request("POST", path, body, bearer)

    private fun request(method: String, path: String, body: String?, bearer: String?): JsonObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        // Any status outside 200..299 throws with the path and code.
        check(c.responseCode in 200..299) { "$path: ${c.responseCode}" }
        // The cast fails if the response body is not a JSON object.
        return Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()) as JsonObject
    }
}

