package video.pose.core.cloud

import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens API connections and adds the media-hosts header for the API's own hosts.
 */
object PoseApiConnection {
    const val HEADER = "X-Pose-Media-Hosts"
    const val VALUE = "cn"

    /** Media hosts never get the header. */
    private val MEDIA_HOSTS = setOf("media.app.example", "media-cn.app.example")

    /** True for the apex and its subdomains, never for a media host. */
    fun carriesHeader(host: String?): Boolean {
        // Host names are case-insensitive, so matching is done in lower case. A URL with no host
        // never gets the header.
        val h = host?.lowercase() ?: return false
        // This must come before the suffix test, because both media hosts end in ".app.example".
        if (h in MEDIA_HOSTS) return false
        // The leading dot keeps a host like "notapp.example" from matching.
        return h == "app.example" || h.endsWith(".app.example")
    }

    /** Opens [url] and tags the connection. */
    fun open(url: URL): HttpURLConnection = tag(url.openConnection() as HttpURLConnection, url)

    /** Sets the header when the host of [url] carries it. */
    fun tag(connection: HttpURLConnection, url: URL): HttpURLConnection {
        if (carriesHeader(url.host)) {
            connection.setRequestProperty(HEADER, VALUE)
        }
        return connection
    }
}
