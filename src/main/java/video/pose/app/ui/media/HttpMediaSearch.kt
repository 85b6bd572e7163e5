/*
 * Sends one media search to the backend and folds every outcome into a MediaSearchFetch. An
 * encoding error becomes Rejected without any request. Transport errors, undecodable 2xx bodies
 * and unlisted statuses become Transient. Statuses 401 and 403 become Unauthorized, 429 becomes
 * TooMany, and 400, 404 and 422 become Rejected. Cancellation is rethrown.
 */
package video.pose.app.ui.media

import java.util.concurrent.CancellationException
import video.pose.app.interval.V2Http

/** The [MediaSearchRemote] of the backend: `POST /media/search` with a `media-search-v1` body. */
internal class HttpMediaSearch(baseUrl: String, credential: () -> String) : MediaSearchRemote {
    private val http = V2Http(baseUrl, credential)

    override suspend fun search(request: MediaSearchRequest): MediaSearchFetch<MediaSearchPage> {
        val body = try {
            MediaSearchWire.encode(request)
        } catch (e: IllegalArgumentException) {
            return MediaSearchFetch.Rejected
        }
        val resp = try {
            http.execute("POST", "/media/search", body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return MediaSearchFetch.Transient
        }
        return when (resp.status) {
            in 200..299 -> runCatching { MediaSearchFetch.Answer(MediaSearchWire.decode(resp.body)) }
                .getOrDefault(MediaSearchFetch.Transient)
            401, 403 -> MediaSearchFetch.Unauthorized
            429 -> MediaSearchFetch.TooMany
            400, 404, 422 -> MediaSearchFetch.Rejected
            else -> MediaSearchFetch.Transient
        }
    }
}
