/*
 * Uploads and downloads blobs over HTTP on the IO dispatcher, opening a fresh connection from the
 * injected factory for each call and always disconnecting it afterwards. Both calls turn off
 * redirects and use the same timeouts. put returns only the status code, and get returns the
 * status together with a body capped at maxBytes.
 */
package video.pose.app.chat.files

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.core.cloud.PoseApiConnection

/** HTTP transport — size-capped body reads, no redirects. */
class HttpBlobTransport(
	private val connectionFactory: (URL) -> HttpURLConnection = { PoseApiConnection.open(it) },
) : BlobTransport {

	override suspend fun put(url: String, headers: Map<String, String>, body: ByteArray): Int =
		withContext(Dispatchers.IO) {
			val conn = connectionFactory(URL(url))
			try {
				conn.instanceFollowRedirects = false
				conn.connectTimeout = 10_000
				conn.readTimeout = 60_000
				conn.requestMethod = "PUT"
				conn.doOutput = true
				for ((name, value) in headers) conn.setRequestProperty(name, value)
				conn.setRequestProperty("Content-Type", "application/octet-stream")
				// Fixed-length mode sends Content-Length and streams the body instead of buffering
				// it.
				conn.setFixedLengthStreamingMode(body.size)
				conn.outputStream.use { it.write(body) }
				val code = conn.responseCode
				// The response body is closed unread, and close failures are ignored because only
				// the code matters.
				runCatching { (if (code in 200..299) conn.inputStream else conn.errorStream)?.close() }
				code
			} finally {
				conn.disconnect()
			}
		}

	override suspend fun get(url: String, maxBytes: Int): Pair<Int, ByteArray> =
		withContext(Dispatchers.IO) {
			val conn = connectionFactory(URL(url))
			try {
				conn.instanceFollowRedirects = false
				conn.connectTimeout = 10_000
				conn.readTimeout = 60_000
				conn.requestMethod = "GET"
				val code = conn.responseCode
				if (code !in 200..299) {
					runCatching { conn.errorStream?.close() }
					// A non-2xx status yields an empty array, so callers must check the code.
					return@withContext code to ByteArray(0)
				}
				// The starting capacity is capped at 1 shl 20 (1,048,576) so a large maxBytes does
				// not preallocate that much.
				val out = ByteArrayOutputStream(maxBytes.coerceAtMost(1 shl 20))
				conn.inputStream.use { stream ->
					val buf = ByteArray(64 * 1024)
					while (true) {
						val n = stream.read(buf)
						if (n < 0) break
						// The check runs before writing. For example, with maxBytes 100,000,
						// 65,536 bytes buffered and another 65,536 read, the call throws instead
						// of returning a truncated body.
						if (out.size() + n > maxBytes) throw IOException("chunk exceeds $maxBytes bytes")
						out.write(buf, 0, n)
					}
				}
				code to out.toByteArray()
			} finally {
				conn.disconnect()
			}
		}
}
