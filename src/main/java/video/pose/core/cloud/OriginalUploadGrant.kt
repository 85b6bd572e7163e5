package video.pose.core.cloud

import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.region.UploadHosts

/**
 * Permission to write one original blob.
 *
 * The signature inside [url] is a bearer token, so the URL and the header
 * values never appear in [toString].
 *
 * @param location a location id: a lowercase token starting with a letter, of
 *   at most 32 characters of letters, digits and dashes.
 * @param headers what the blob store requires on the write. Only names in
 *   [ALLOWED_HEADERS] are accepted, and values must be single header lines.
 */
class OriginalUploadGrant(
  val location: String,
  val url: String,
  val headers: Map<String, String>,
  override val expiresAtEpochMs: Long,
) : OriginalWriteScope {
  val host: String

  private val rawPath: String

  init {
    require(LOCATION.matches(location)) { "grant location is not a location id" }
    // These checks run before parsing, so an overlong or quoted url fails here with this message.
    require(url.length <= MAX_URL && url.none { it.isWhitespace() || it == '<' || it == '>' || it == '"' }) {
      "grant url is not a url"
    }
    // On other malformed input this throws URISyntaxException, not IllegalArgumentException.
    val parsed = URI(url)
    // A port of -1 means the url names no explicit port.
    require(
      parsed.scheme == "https" &&
        parsed.rawUserInfo == null &&
        parsed.port == -1 &&
        parsed.rawFragment == null &&
        !parsed.rawQuery.isNullOrEmpty(),
    ) { "grant url is not https://host/path?query" }
    // URI leaves host null when the authority is not a server name, for example one with an
    // underscore.
    host = requireNotNull(parsed.host) { "grant url has no host" }
    require(UploadHosts.isExactHost(host)) { "grant host is not an exact host name" }
    rawPath = requireNotNull(parsed.rawPath)

    // Header names are matched case-insensitively, as HTTP does, and a
    // duplicate is rejected so one cannot shadow another.
    require(
      headers.size <= ALLOWED_HEADERS.size &&
        headers.all { (name, value) -> name.lowercase() in ALLOWED_HEADERS && VALUE.matches(value) },
    ) { "grant headers are not the issued create-only headers" }
    // "Content-Type" and "content-type" are distinct map keys but collapse to one entry here.
    require(headers.keys.map { it.lowercase() }.toSet().size == headers.size) { "duplicate grant header" }
    require(expiresAtEpochMs > 0) { "grant expiry is not an epoch time" }
  }

  /** Whether this grant's raw path is the object path of [objectKey] on [host]. */
  fun coversObject(objectKey: String): Boolean = rawPath == UploadHosts.objectPath(host, objectKey)

  /** Whether [host] is allowed for [location]. */
  fun hostAllowed(): Boolean = UploadHosts.allowed(host, location)

  override fun toString(): String =
    "OriginalUploadGrant(location=$location, host=$host, <redacted>, expiresAtEpochMs=$expiresAtEpochMs)"

  companion object {
    /** Longest grant url accepted. */
    private const val MAX_URL = 4096

    /** Header names a grant may carry; any other is refused. */
    val ALLOWED_HEADERS =
      setOf(
        "x-ms-blob-type",
        "x-ms-version",
        "if-none-match",
        "content-type",
        "x-ms-date",
        "x-ms-client-request-id",
      )

    /**
     * "eastus2" matches, while "East" and "2east" do not.
     */
    private val LOCATION = Regex("^[a-z][a-z0-9-]{0,31}$")

    /**
     * Values are 1 to 256 printable ASCII characters with no leading or trailing space, and no tab
     * or line break can end the header line.
     */
    private val VALUE = Regex("^[\\x21-\\x7e]([\\x20-\\x7e]{0,254}[\\x21-\\x7e])?$")

    fun parse(
      o: JsonObject,
      expectedLocation: String?,
    ): OriginalUploadGrant {
      // Only a PUT grant is accepted; any other method is refused.
      require(OriginalWire.text(o, "method") == "PUT") { "grant method is not PUT" }
      val headerObject = o["headers"] as? JsonObject ?: throw IllegalArgumentException("grant headers")
      val headers =
        headerObject.mapValues { (_, value) ->
          val primitive = value as? JsonPrimitive
          // Numbers and booleans are refused even though their content would read as text.
          if (primitive == null || !primitive.isString) throw IllegalArgumentException("grant header is not a string")
          primitive.content
        }
      val grant =
        OriginalUploadGrant(
          location = OriginalWire.text(o, "location"),
          url = OriginalWire.text(o, "url"),
          headers = headers,
          expiresAtEpochMs = expiresAt(o),
        )
      // A null expected location accepts whatever location the grant names.
      require(expectedLocation == null || grant.location == expectedLocation) {
        "grant names another location"
      }
      return grant
    }

    /** The expiry may arrive as a quoted or as a bare integer. */
    private fun expiresAt(o: JsonObject): Long {
      val primitive = o["expiresAtMs"] as? JsonPrimitive ?: throw IllegalArgumentException("expiresAtMs")
      // A bare value needs 1 to 19 digits with no sign or leading zero. toLongOrNull refuses
      // anything above Long.MAX_VALUE, such as 9999999999999999999.
      if (primitive.isString) return OriginalWire.long(o, "expiresAtMs")
      return primitive.content
        .takeIf { it.matches(Regex("^[1-9][0-9]{0,18}$")) }
        ?.toLongOrNull() ?: throw IllegalArgumentException("expiresAtMs")
    }
  }
}
