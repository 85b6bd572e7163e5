package video.pose.core.cloud

/**
 * 8 MiB, i.e. 8,388,608 bytes.
 */
const val DEFAULT_PATCH_BYTES: Int = 8 * 1024 * 1024
