package video.pose.app.chat

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

class HttpChat(
    private val json: V2Http
) : ChatRemote {

    override suspend fun publishPhone(name: String?, model: String?): Boolean {
        val body = buildJsonObject {
            // Unlike the model, the name is left out of the body entirely when null.
            name?.let { put("name", it) }
            // The model is always sent: as JSON null when there is none.
            if (model == null) put("model", JsonNull) else put("model", model)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/phone", body, 16384)
        }
        // Only exactly 200 counts as success, so other 2xx statuses return false.
        return out.status == 200
    }

    override suspend fun publishLocale(tz: String?): Boolean {
        val body = buildJsonObject {
            // The zone is always sent: as JSON null when there is none.
            if (tz == null) put("tz", JsonNull) else put("tz", tz)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/locale", body, 16384)
        }
        return out.status == 200
    }

    override suspend fun callAvailability(requestId: String, blockedReason: String?): Boolean {
        val body = buildJsonObject {
            put("requestId", requestId)
            if (blockedReason == null) put("blockedReason", JsonNull)
            else put("blockedReason", blockedReason)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/calls/availability", body, 16384)
        }
        return out.status == 200
    }

    override suspend fun publishCamera(
        camera: Boolean,
        revision: Long
    ): CameraPublishAnswer {
        val body = buildJsonObject {
            put("camera", camera)
            put("cameraRevision", revision)
        }.toString()
        val out = jsonCall {
            json.execute("POST", "/chat/me", body, 16384)
        }
        // Order matters: -1, 401, 408 and 429 are matched before the 4xx range, so they count as
        // Unavailable rather than Refused. Only the remaining 4xx statuses become Refused.
        return when (out.status) {
            // A 200 whose body cannot be parsed also yields Unavailable rather than throwing.
            200 -> runCatching {
                val pref = cameraPreference(body(out.body))
                CameraPublishAnswer.Published(pref.first, pref.second)
            }.getOrElse { CameraPublishAnswer.Unavailable }
            // On conflict the current preference is read from the "details" object. A missing or
            // non-object "details", or any parse failure, falls back to Unavailable.
            409 -> runCatching {
                val details = body(out.body)["details"] as? JsonObject
                    ?: throw IllegalArgumentException("details")
                val pref = cameraPreference(details)
                CameraPublishAnswer.Conflict(pref.first, pref.second)
            }.getOrElse { CameraPublishAnswer.Unavailable }
            -1, 401, 408, 429 -> CameraPublishAnswer.Unavailable
            in 500..599 -> CameraPublishAnswer.Unavailable
            in 400..499 -> CameraPublishAnswer.Refused(out.status, code(out.body))
            else -> CameraPublishAnswer.Unavailable
        }
    }

    /** Status, body and headers of one HTTP response. */
    private class Answer(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap()
    )

}
