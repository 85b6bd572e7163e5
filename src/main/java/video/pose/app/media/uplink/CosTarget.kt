/*
 * Checks every field when a COS upload target is built, so any instance has either no host or a
 * host inside pose.video, a bucket of name-appid form, a region id and a key prefix that
 * CosKeys.requirePrefix accepts; a failed check throws IllegalArgumentException.
 */
package video.pose.app.media.uplink

/**
 * A COS upload target. host is null for a region endpoint, otherwise it is
 * pose.video or one of its subdomains.
 */
data class CosTarget(
    val host: String?,
    val bucket: String,
    val region: String,
    val keyPrefix: String
) {
    init {
        if (host != null) {
            // The leading dot in the suffix test makes a host such as xpose.video fail, while
            // cdn.pose.video passes.
            require(host == DOMAIN || host.endsWith(".$DOMAIN")) {
                "cosHost must be $DOMAIN, a subdomain, or '$REGION_ENDPOINT'"
            }
            require(host.matches(HOST)) { "cosHost is not a host name" }
        }
        require(bucket.matches(BUCKET)) { "cosBucket is not a COS bucket name (name-appid)" }
        require(region.matches(REGION)) { "cosRegion is not a COS region id" }
        CosKeys.requirePrefix(keyPrefix)
    }

    val hostLabel: String get() = host ?: "region-endpoint"

    override fun toString(): String = "CosTarget(host=$hostLabel, keyPrefix=$keyPrefix)"

    companion object {
        const val DOMAIN = "pose.video"
        const val REGION_ENDPOINT = "region"
        private val HOST = Regex("""^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$""")
        /**
         * For example, media-1250000000 passes: a lowercase name, then a hyphen, then 5 to 12
         * digits.
         */
        private val BUCKET = Regex("""^[a-z0-9][a-z0-9-]{0,48}-[0-9]{5,12}$""")
        private val REGION = Regex("""^[a-z]{2,4}(-[a-z0-9]+){1,3}$""")
    }
}
