/*
 * Adapts both remote interfaces onto one V2Http client: each public method picks an HTTP method
 * and path, sends through call, and decodes the body with MediaPrefsWire, passing null straight
 * through. call turns any non-2xx status or ordinary exception into null, so callers see a single
 * failure value.
 */
package video.pose.app.captions

import java.util.concurrent.CancellationException
import video.pose.app.interval.V2Http

/**
 * The account media prefs (`media-prefs-v2`) on the backend: the AUTO subset at
 * `GET|PATCH /account/media-prefs`, the DISPLAY subset at `GET|PATCH /account/media-prefs/display`.
 * A failed or unreadable call answers null.
 */
internal class HttpMediaPrefs(baseUrl: String, credential: () -> String) : MediaPrefsRemote, DisplayPrefsRemote {
    private val http = V2Http(baseUrl, credential)

    override suspend fun read(): MediaPrefs? = call("GET", PATH)?.let(MediaPrefsWire::decode)

    override suspend fun write(autoTranslate: Boolean?, autoName: Boolean?): MediaPrefs? =
        call("PATCH", PATH, MediaPrefsWire.encodePatch(autoTranslate, autoName))?.let(MediaPrefsWire::decode)

    override suspend fun readDisplay(): DisplayAnswer? = call("GET", DISPLAY)?.let(MediaPrefsWire::decodeDisplay)

    override suspend fun writeDisplay(patch: Map<String, Any?>): DisplayAnswer? {
        // A patch that cannot be encoded answers null without any network call.
        val body = runCatching { MediaPrefsWire.encodeDisplayPatch(patch) }.getOrNull() ?: return null
        return call("PATCH", DISPLAY, body)?.let(MediaPrefsWire::decodeDisplay)
    }

    private suspend fun call(method: String, path: String, body: String? = null): String? = try {
        // Responses are capped at MediaPrefsWire.MAX_RESPONSE_BYTES, and only a status from 200 to
        // 299 yields the body.
        http.execute(method, path, body, MediaPrefsWire.MAX_RESPONSE_BYTES).takeIf { it.status in 200..299 }?.body
    } catch (e: CancellationException) {
        // On the JVM this is the type kotlinx.coroutines cancels with, so rethrowing lets
        // cancellation propagate instead of reading as a failed call.
        throw e
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val PATH = "/account/media-prefs"
        const val DISPLAY = "/account/media-prefs/display"
    }
}
