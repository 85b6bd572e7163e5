/*
 * Publishes a camera battery percentage and reads one camera's sample over HTTP, using strict JSON
 * encoding. Each instance has its own V2Http client, but every instance passes it the same shared
 * executor as its lane. A publish fails on any status other than 200, while a read returns null.
 */
package video.pose.app.interval

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import video.pose.core.interval.V2Json
import video.pose.core.v2link.CameraTelemetry

class HttpCameraTelemetry(
    baseUrl: String,
    credential: () -> String,
) {
    private val http =
        V2Http(
            baseUrl = baseUrl,
            credential = credential,
            1000,
            1000,
            2000L,
            lane = calls,
        )

    suspend fun publish(percent: Int?) {
        val request = CameraTelemetry(batteryPercent = percent)
        val body = V2Json.strict.encodeToString(CameraTelemetry.serializer(), request)
        // check throws IllegalStateException when the status is not 200.
        check(http.execute(method = "PUT", path = PATH, body = body, successLimit = 256).status == 200)
    }

    suspend fun read(camera: String): Sample? {
        val path = "$PATH?cameraId=${http.query(camera)}"
        val response = http.execute(method = "GET", path = path, successLimit = 512)
        if (response.status != 200) return null
        // Decoding runs Sample's init, so a version other than 1, a percentage outside 0..100 or a
        // negative age throws IllegalArgumentException.
        return V2Json.strict.decodeFromString(Sample.serializer(), response.body)
    }

    companion object {
        private const val PATH = "/camera-telemetry/v1"

        /**
         * No core threads and at most two daemon threads, which exit after 30 idle seconds.
         * SynchronousQueue with AbortPolicy means a third concurrent task is rejected rather than
         * queued.
         */
        private val calls =
            ThreadPoolExecutor(
                0,
                2,
                30,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                { task -> Thread(task, "pose-camera-telemetry").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )
    }

    @Serializable
    data class Sample(
        val version: Int,
        val batteryPercent: Int?,
        val ageMs: Long?,
    ) {
        init {
            // Only version 1 samples with a valid percentage and non-negative age are accepted.
            require(version == 1 && (batteryPercent == null || batteryPercent in 0..100) && (ageMs == null || ageMs >= 0))
        }
    }
}
