/*
 * Asks a server with GET requests whether a camera supports the short countdown protocol and
 * whether a device supports target filtering. Both checks share one V2Http client, and any failure
 * other than cancellation counts as unsupported.
 */
package video.pose.app.interval

import java.util.concurrent.CancellationException

import kotlinx.serialization.Serializable

import video.pose.core.interval.V2Json

internal class HttpCountdownCapabilities(baseUrl: String, credential: () -> String?) {
    /**
     * A null credential is sent as an empty string.
     */
    private val http = V2Http(baseUrl, { credential().orEmpty() }, 3000, 3000, 4000L, countdownProtocol = true)

    @Serializable
    private data class Capability(val capability: String, val supported: Boolean)

    suspend fun supported(cameraId: String): Boolean = try {
        val response = http.execute(
            "GET",
            "/countdown/capabilities?cameraId=${http.query(cameraId)}",
        )
        // True only for status 200, a matching protocol marker and a body naming a supported
        // capability; malformed JSON throws and yields false.
        response.status == 200 &&
            response.countdownProtocol == "countdown-short-v1" &&
            V2Json.strict.decodeFromString(Capability.serializer(), response.body).let { it.capability == "countdown-short-v1" && it.supported }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        false
    }

    suspend fun supportedTarget(peer: String): Boolean = try {
        val response = http.execute(
            "GET",
            "/targets/v1/capabilities?deviceId=${http.query(peer)}",
        )
        // Unlike supported, no protocol marker is checked here.
        response.status == 200 &&
            V2Json.strict.decodeFromString(Capability.serializer(), response.body).let {
                it.capability == "target-filtering-v1" && it.supported
            }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        false
    }
}
