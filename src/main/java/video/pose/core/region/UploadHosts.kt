package video.pose.core.region

/**
 * Host checks for uploads and reads: a host must be one of the built-in hosts and,
 * once the region registry is known, be listed by it.
 */
object UploadHosts {

    /** Hosts this build accepts at all. */
    @Volatile var builtIn: Set<String> = setOf("media.example", MEDIA_CN)

    /** Hosts accepted for [COS_LOCATION] uploads while the registry is not known yet. */
    @Volatile var cosBootstrap: Set<String> = setOf("media.example")

    /** Current region registry. */
    @Volatile var registry: RegionRegistry = RegionRegistry.EMPTY

    /** Called when an upload names a location the registry does not list. */
    @Volatile var unknownLocation: () -> Unit = {}

    /** Called when a read check runs before the registry is known. */
    @Volatile var registryMissing: () -> Unit = {}

    /**
     * Lowercase labels of 1 to 63 characters, with no hyphen at either end, joined by dots. At
     * least two labels are required, so "media.example" matches while "localhost" and
     * "Media.example" do not.
     */
    private val HOST = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$")

    /**
     * The pattern bounds only each label, so the whole name is capped at 253 characters here.
     */
    fun isExactHost(host: String) = host.length <= 253 && HOST.matches(host)

    /** Upload eligibility: a built-in host listed for the location (default [COS_LOCATION]).
     * Before the registry is known only the COS bootstrap hosts are accepted for [COS_LOCATION]. */
    fun allowed(host: String, location: String?): Boolean {
        // This runs first, so no registry listing can ever admit a host outside [builtIn].
        if (host !in builtIn) return false
        val id = location ?: COS_LOCATION
        // The registry is read once so that a swap during the check cannot mix two registries.
        val current = registry
        if (!current.known)
            return id == COS_LOCATION && host in cosBootstrap
        val regional = current.locations[id]
        if (regional == null) {
            // A throwing callback must not turn the refusal into an exception.
            runCatching { unknownLocation() }
            return false
        }
        return host in regional.hosts
    }

    /** Read eligibility: the configured host, or a built-in host listed by any registry location. */
    fun readable(host: String?, configured: String): Boolean {
        if (host == null) return false
        // An exact match passes even when the host is not built in and before the registry is
        // known.
        if (host == configured) return true
        if (host !in builtIn) return false
        val current = registry
        if (!current.known) {
            runCatching { registryMissing() }
            return false
        }
        return current.locations.values.any { host in it.hosts }
    }

    /** True for Azure Blob storage account hosts, which need a container in the object path. */
    fun blobAccountHost(host: String) = host.endsWith(".blob.core.windows.net")

    /** Container roots for originals and replicas on Blob account hosts. */
    const val BLOB_CONTAINER = "originals"
    const val REPLICA_CONTAINER = "replicas"

    /**
     * Object path on a storage host: Blob account hosts put the object under the
     * originals container, other hosts keep it at the bucket root.
     */
    fun objectPath(host: String, objectKey: String) =
        (if (blobAccountHost(host)) "/$BLOB_CONTAINER/" else "/") + objectKey

    /** True when [rawPath] is the replica path of [objectKey] on a replica host. */
    fun replicaPath(host: String, rawPath: String, objectKey: String) =
        host in REPLICA_HOSTS && rawPath == "/$REPLICA_CONTAINER/$objectKey"

    /** Hosts that hold replicas. */
    val REPLICA_HOSTS = setOf(BLOB_EU, BLOB_OC, BLOB_JP)

    /** All storage hosts. */
    val STORAGE_HOSTS = setOf(BLOB_US, BLOB_EU, BLOB_OC, COS_US_NATIVE)

    const val BLOB_EU = "blob-eu.example"
    const val BLOB_OC = "blob-oc.example"
    const val BLOB_US = "blob-us.example"
    const val BLOB_JP = "blob-jp.example"

    /** The COS bucket host and its location id. */
    const val COS_US_NATIVE = "cos-us.example"
    const val COS_LOCATION = "us-cos"

    const val MEDIA_CN = "media-cn.example"
}
